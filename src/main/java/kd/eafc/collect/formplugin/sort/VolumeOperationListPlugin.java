package kd.eafc.collect.formplugin.sort;

import kd.eafc.common.plugin.AbstractCommonListPlugin;

/**
 * @Description 卷内操作（案卷）
 **/
public class VolumeOperationListPlugin extends AbstractCommonListPlugin {
}
