// Stand-in for the host platform's list number-format provider (a holder of currency rows and a format setting).
package kd.bos.entity;

import java.util.List;

public class NumberFormatProvider {
    private final List<?> currencies;
    private final Object setting;

    public NumberFormatProvider(List<?> currencies, Object setting) {
        this.currencies = currencies;
        this.setting = setting;
    }

    public List<?> getCurrencies() {
        return currencies;
    }

    public Object getSetting() {
        return setting;
    }
}
