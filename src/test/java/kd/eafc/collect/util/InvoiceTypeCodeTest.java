package kd.eafc.collect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The invoice look-up maps the invoice cloud's type codes onto the archive's invoice type numbers. */
class InvoiceTypeCodeTest {

    @Test
    void mapsKnownCodesAndFallsBackToOther() {
        assertEquals(2, XinghanInvoiceTypeEnum.getAWSInoviceType("028"));
        assertEquals(26, XinghanInvoiceTypeEnum.getAWSInoviceType("10xdp"));
        assertEquals(11, XinghanInvoiceTypeEnum.getAWSInoviceType("999"));
    }
}
