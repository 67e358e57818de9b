/*
 * Supplies empty business and archive column key lists to its parent list plugin, building a new
 * list on each call.
 */
package kd.eafc.collect.formplugin.pre.list;

import java.util.ArrayList;
import java.util.List;

public class AssetScardListPreListPlugin extends AbstractPreListPlugin{
	@Override
	protected List<String> getBussinessColumn() {
		return new ArrayList<String>();
	}

	@Override
	protected List<String> getArchiveColumn() {
		return new ArrayList<String>();
	}
}
