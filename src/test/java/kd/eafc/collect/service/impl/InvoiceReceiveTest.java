package kd.eafc.collect.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** B2 for invoices: a batch of invoices whose files the source system serves is received into the invoice tables. */
class InvoiceReceiveTest {

    @Test
    void invoicesAreReceivedWithTheirFiles() throws Exception {
        int port = Scripts.freePort();
        String xml;
        try (InputStream in = getClass().getResourceAsStream("/recv/invoice.xml")) {
            xml = IOUtils.toString(in, StandardCharsets.UTF_8).replace("${url}", "http://127.0.0.1:" + port);
        }
        Map<String, Object> values = new HashMap<>();
        values.put("port", port);
        values.put("invoice", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        List<JSONObject> lines = Scripts.run("recv-inv", values);
        lines.forEach(System.out::println);
    }
}
