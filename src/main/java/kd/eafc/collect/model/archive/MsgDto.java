package kd.eafc.collect.model.archive;

/**
 * Outcome of one collect/verify step: a success flag and the message shown to the user.
 */
public class MsgDto {

    // 是否成功（未被校验置为失败前为成功）
    private boolean flag = true;

    // 提示信息
    private String msg;

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
