/*
 * Guards a file-server record before save and before a connection test, then runs the test on the
 * values currently on the form. Save needs a bucket when the type is "2", and test needs the
 * record to have been saved. The test copies the form fields into a FileSystem, lets
 * FileSystemFactory choose the matching service, and reports the outcome as a notification.
 */
package kd.eafc.collect.formplugin.integrate;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.collect.service.integrate.fs.FileSystem;
import kd.eafc.collect.service.integrate.fs.FileSystemFactory;
import kd.eafc.collect.service.integrate.fs.FileSystemService;
import kd.eafc.common.util.StringUtil;

/**
 * @Description: 文件服务器
 */
public class FileServerFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        FormOperate opt = (FormOperate) args.getSource();
        final String operateKey = opt.getOperateKey();
        switch (operateKey) {
            case "save":
                // Only type "2" needs a bucket; blank covers both null and whitespace-only text,
                // and cancelling stops the save.
                if (StringUtil.equals((String) this.getModel().getValue("eafc_fs_type"), "2") &&
                    StringUtil.isBlank((String) this.getModel().getValue("eafc_fs_bucket"))) {
                    getView().showTipNotification("存储桶不能为空。");
                    args.setCancel(true);
                }
                break;
            case "test":
                // The id stays 0L until the record is first saved, so the test is cancelled on a
                // new record.
                if (this.getModel().getValue("id").equals(0L)) {
                    getView().showTipNotification("请先保存单据。");
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        final String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "test":
                test();
                break;
            default:
                break;
        }
    }

    private void test() {
        // The service is chosen from the built FileSystem; its values come from the screen,
        // including unsaved edits.
        FileSystemService fileSystemService = FileSystemFactory.getFileSystemService(buildFileSystem());
        if (fileSystemService.testConnect()) {
            this.getView().showSuccessNotification("连接成功");
        } else {
            this.getView().showErrorNotification("连接失败");
        }
        // The service is closed after the outcome has been shown.
        fileSystemService.close();
    }

    private FileSystem buildFileSystem() {
        FileSystem fileSystem = new FileSystem();
        fileSystem.setType((String) this.getModel().getValue("eafc_fs_type"));
        fileSystem.setIp((String) this.getModel().getValue("eafc_fs_ip"));
        // The port field must hold an Integer for this cast to succeed.
        fileSystem.setPort(((Integer) this.getModel().getValue("eafc_fs_port")));
        fileSystem.setUser((String) this.getModel().getValue("eafc_fs_user"));
        fileSystem.setPassword((String) this.getModel().getValue("eafc_fs_pwd"));
        fileSystem.setBucket((String) this.getModel().getValue("eafc_fs_bucket"));
        fileSystem.setWorkDir((String) this.getModel().getValue("eafc_work_dir"));
        return fileSystem;
    }

}
