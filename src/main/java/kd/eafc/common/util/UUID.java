/*
 * Produces identifiers: dash-free random UUIDs, platform-wide long ids, timestamp batch numbers,
 * and prefixed or plain running numbers. Running numbers come from a shared cache counter that
 * getNumber pushes past the highest sequence already stored for the prefix. getFixedNumber pads
 * every numeric result to a fixed width and returns an empty string when the value is too wide,
 * which callers replace with the unpadded number.
 */
package kd.eafc.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.enumz.CacheDbEnum;

/**
 * 编号/标识生成
 */
public class UUID {

    /**
     * 单据编号流水位数
     */
    private static final int NUMBER_SEQ_LEN = 4;

    /**
     * Expiry passed with every cache counter increment, one day in seconds, matching the one-day
     * validity in getSerialNo's comment.
     */
    private static final int ONE_DAY = 86400;

    private UUID() {
    }

    /**
     * 32 位无分隔符 UUID
     */
    public static String randomUuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 全局唯一长整型 id
     */
    public static long snowFlakeId() {
        return DB.genGlobalLongId();
    }

    /**
     * 批次号：yyyyMMddHHmmssSSS + 4 位随机数
     */
    public static String getBatchNumber() {
        // The timestamp contributes 17 digits and a random value from 0 to 9999 padded to four, so
        // 37 becomes "0037" and the batch number is 21 characters long.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + getFixedNumber(ThreadLocalRandom.current().nextInt(10000), 4);
    }

    /**
     * 左补 0 到 len 位；超过 len 位时返回空串
     */
    public static String getFixedNumber(long number, int len) {
        String str = String.valueOf(number);
        // A value wider than len cannot be padded: 12345 with len 4 returns "". Otherwise 12 with
        // len 4 gets two zeros and gives "0012".
        if (str.length() > len) {
            return "";
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = str.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(str).toString();
    }

    /**
     * 下一个单据编号：prefix + 4 位流水。流水取 实体中已有同前缀编号的最大值 与 缓存中已发出的最大值 两者较大者 + 1
     */
    public static String getNumber(String prefix, String cacheKey, String entity, String field) {
        // Locking on the class makes the query-then-increment sequence run one thread at a time
        // within this JVM.
        synchronized (UUID.class) {
            long max = 0L;
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, field,
                    new QFilter[]{new QFilter(field, "like", prefix + "%")});
            for (DynamicObject row : rows) {
                String number = row.getString(field);
                // The like filter can also match rows whose suffix is not a number; the isLong
                // check skips those, so they never raise the maximum.
                if (number != null && number.startsWith(prefix)) {
                    String seq = number.substring(prefix.length());
                    if (StringUtil.isLong(seq)) {
                        max = Math.max(max, Long.parseLong(seq));
                    }
                }
            }
            String key = cacheKey + ":" + prefix;
            long next = CacheHelper.inc(CacheDbEnum.EAFC, key, ONE_DAY);
            // The counter keeps stepping until it passes the stored maximum: with "0007" stored
            // and the counter returning 3, it increments up to 8 and the result is prefix +
            // "0008".
            while (next <= max) {
                next = CacheHelper.inc(CacheDbEnum.EAFC, key, ONE_DAY);
            }
            String seq = getFixedNumber(next, NUMBER_SEQ_LEN);
            // Sequences wider than four digits, such as 12345, are appended unpadded.
            return prefix + (seq.isEmpty() ? String.valueOf(next) : seq);
        }
    }

    /**
     * 按 key 取下一个流水号（缓存自增，一天有效），左补 0 到 digits 位
     */
    public static String getSerialNo(String key, int digits, int step) {
        long value = 0L;
        // The counter is incremented step times, at least once, and only the last value is kept:
        // with the counter at 10 and step 3 the result is 13.
        for (int i = 0; i < Math.max(step, 1); i++) {
            value = CacheHelper.inc(CacheDbEnum.EAFC, key, ONE_DAY);
        }
        String seq = getFixedNumber(value, digits);
        return seq.isEmpty() ? String.valueOf(value) : seq;
    }
}
