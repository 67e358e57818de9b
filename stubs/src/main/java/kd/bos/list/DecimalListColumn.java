// Stand-in for the host platform's decimal list column.
package kd.bos.list;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;
    private String displayFormatString;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    @Override
    public Object formatValue(Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        BigDecimal number = new BigDecimal(value.toString());
        if (number.signum() == 0 && !zeroShow) {
            return "";
        }
        if (displayFormatString != null && !displayFormatString.isEmpty()) {
            return new DecimalFormat(displayFormatString).format(number);
        }
        return value;
    }
}
