/*
 * Pop-up that lets the user mark an item as a lost file or as another issue with a message, and
 * hands that choice back to the form that opened it. beforeBindData sets a three-language title
 * and pre-fills the radio group and text field from the PARAMS_TYPE and PARAMS_MSG custom params.
 * registerListener wires btnok so click receives it, and click turns the radio value back into a
 * type string and returns a JSON object keyed PARAMS_TYPE and PARAMS_MSG before closing.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class VoucherMaskPopFormPlugin extends AbstractFormPlugin {
	/**
	 * These param keys are shared with the opening form, and the two TYPE strings are both the
	 * accepted input and the returned result.
	 */
	public static final String PARAMS_TYPE = "PARAMS_TYPE";
	public static final String PARAMS_MSG = "PARAMS_MSG";
	public static final String PARAMS_MASK_ID = "PARAMS_MASK_ID";
	public static final String TYPE_LOST_FILE = "文件缺失";
	public static final String TYPE_OTHER = "其他";

	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
        LocaleString localeString = new LocaleString();
        localeString.setLocaleValue_zh_CN("标记");
        localeString.setLocaleValue_zh_TW("标记");
        localeString.setLocaleValue_en("Mask");
        getView().setFormTitle(localeString);
        //弹出框传参进来后赋值
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String msg = (String) formShowParameter.getCustomParam(PARAMS_MSG);
        String type = (String) formShowParameter.getCustomParam(PARAMS_TYPE);
        // Radio value "1" stands for TYPE_LOST_FILE and "2" for TYPE_OTHER; an unknown or missing
        // type leaves the radio group at its default.
        if(TYPE_LOST_FILE.equals(type)) {
        	dataEntity.set("eafc_radiogroupfield", "1");	// 文件缺失
        	
        }else if(TYPE_OTHER.equals(type)) {
        	dataEntity.set("eafc_radiogroupfield", "2");	// 其他
        }
        // A null or blank message leaves the text field at its default.
        if(StringUtils.isNotBlank(msg)) {
        	dataEntity.set("eafc_textfield", msg);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = this.getControl("btnok");
        // Without this listener, presses of btnok never reach the click handler.
        btnok.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if(source instanceof Control) {
        	Control control = (Control) source;
        	String key = control.getKey();
        	if("btnok".equals(key)) {
        		Object eafcRadiogroupfield = getModel().getValue("eafc_radiogroupfield");
        		String type = null;
        		String msg = (String)getModel().getValue("eafc_textfield");
        		// Anything but "1", including no selection, is returned as TYPE_OTHER, so the
        		// result always carries one of the two type strings.
        		if("1".equals(eafcRadiogroupfield)) {
        			// 文件缺失
        			type = TYPE_LOST_FILE;
        		}else {
        			// 其他
        			type = TYPE_OTHER;
        		}
        		
        		JSONObject jsonObject = new JSONObject();
        		jsonObject.put(PARAMS_TYPE, type);
        		jsonObject.put(PARAMS_MSG, msg);
            	
                // Data is returned before closing so the parent's close callback can read it.
                this.getView().returnDataToParent(jsonObject);
                this.getView().close();
        	}else if ("btncancel".equals(key)) {
        		
        	}
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
