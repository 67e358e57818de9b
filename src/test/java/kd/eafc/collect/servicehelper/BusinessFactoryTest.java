package kd.eafc.collect.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.Scripts;

/** The archive notification for the other business types: one batch of ledgers, journals, asset cards and lists, reports, statements, tax and a custom type. */
class BusinessFactoryTest {

    static final String[] TYPES = {"ZZ", "MXZ", "XJRJZ", "CKRJZ", "GDZCKP", "GDZCQD", "NB", "JB", "BNB", "DZD", "YETJB", "SWZL", "HT"};

    @Test
    void eachTypeIsParsedIntoItsEntity() throws Exception {
        Map<String, Object> values = new HashMap<>();
        for (String type : TYPES) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><docinfo><header><rearchflag>addnew</rearchflag>"
                    + "<creater>ERP</creater></header><datalist>");
            // k takes the values 1 and 2, so each type yields ids such as ZZ-1 and ZZ-2, each with
            // a file of the same name: 26 items over the 13 types.
            for (int k = 1; k <= 2; k++) {
                xml.append(String.format("<data><billid>%1$s-%2$d</billid><period>2024-01</period><file-list><file><name>%1$s-%2$d.pdf</name>"
                        + "<srcName>%1$s-%2$d.pdf</srcName></file></file-list></data>", type, k));
            }
            xml.append("</datalist></docinfo>");
            // Each package is stored under its type code as Base64 of the UTF-8 XML.
            values.put(type, Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8)));
        }
        // One PDF body serves as the content of every named file.
        values.put("pdf", Base64.getEncoder().encodeToString("%PDF-1.4 page".getBytes(StandardCharsets.UTF_8)));
        List<JSONObject> lines = Scripts.run("recv-types", values);

        for (int i = 0; i < TYPES.length; i++) {
            JSONArray rows = lines.get(40 + i).getJSONArray("rows");
            assertEquals(2, rows.size(), TYPES[i]);
            assertEquals(TYPES[i] + "-2", rows.getJSONObject(1).getString("eafc_uniqueid"));
            // Each parsed row counts the single file its data item names.
            assertEquals(1, rows.getJSONObject(1).getIntValue("eafc_filecount"), TYPES[i]);
        }
        JSONObject log = lines.get(53).getJSONArray("rows").getJSONObject(0);
        // 13 types with 2 items each give the total of 26.
        assertEquals(26, log.getIntValue("eafc_total"));
        // the custom type's base bills are mirrored without their files, so their check fails
        assertEquals(2, log.getIntValue("eafc_fail"));
        // The description names twelve types with two pieces each, one fewer than TYPES holds, in
        // an order different from TYPES.
        assertEquals("固定资产卡片[2件],总账[2件],明细账[2件],季报[2件],年报[2件],半年报[2件],纳税申报表[2件],"
                + "银行存款日记账[2件],现金日记账[2件],银行存款余额调节表[2件],银行对账单[2件],固定资产清单[2件]", log.getString("eafc_desc"));
        JSONArray details = lines.get(54).getJSONArray("rows");
        assertEquals(26, details.size());
        for (int i = 0; i < details.size(); i++) {
            JSONObject d = details.getJSONObject(i);
            // Only the HT items are expected in status 3, and those two make up the failure count
            // of 2; every other detail is in status 2.
            assertEquals(d.getString("eafc_uniqueid").startsWith("HT-") ? "3" : "2", d.getString("eafc_status"), d.getString("eafc_uniqueid"));
        }
    }
}
