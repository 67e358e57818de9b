package kd.eafc.collect.formplugin.relation;

import kd.eafc.common.plugin.AbstractCommonListPlugin;

/**
 * @Description 规则列表界面插件类
 */
public class RelationMatchListPlugin extends AbstractCommonListPlugin {

}
