package kd.eafc.collect.formplugin.integrate;

import kd.eafc.common.plugin.AbstractCommonListPlugin;

/**
 * @Description: 单证同步日志
 */
public class ImageSynLogListPlugin extends AbstractCommonListPlugin {

}
