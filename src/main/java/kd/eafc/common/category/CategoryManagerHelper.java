package kd.eafc.common.category;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 分类方案（类别管理）入口。
 *
 * A category scheme is one row of {@value #ENTITY}: its scope (archive org eafc_arcorg and book
 * type eafc_book_type, both optional), a default flag eafc_is_default and the tree entry
 * {@value #ENTRY} (row id, parent row id "pid", eafc_category = business type, eafc_category_type,
 * eafc_category_code, eafc_category_description, eafc_is_manager (shown flag), and the management
 * standard of business rows:
 * eafc_aggregation_level, eafc_isseparate, eafc_storage_period, eafc_encrypt_type,
 * eafc_is_alone_box, eafc_paper_manage_mode, eafc_catalogue_num, eafc_file_digit,
 * eafc_volume_digit).
 */
public class CategoryManagerHelper {

    private static final Log log = LogFactory.getLog(CategoryManagerHelper.class);

    /**
     * 分类方案实体
     */
    public static final String ENTITY = "eafc_category_manager";

    /**
     * 分类方案树形分录
     */
    public static final String ENTRY = "eafc_entryentity";

    /**
     * 业务类型实体（分录 eafc_category 指向的基础资料）
     */
    public static final String BUSINESS_TYPE = "eafc_business_type";

    private final Long arcOrgId;

    private final Long bookTypeId;

    /**
     * @param arcOrgId   归档组织（或其对应的业务组织 eafc_orgfield），null 或 0 表示不区分组织
     * @param bookTypeId 账簿类型，null 或 0 表示不区分账簿类型
     */
    public CategoryManagerHelper(Long arcOrgId, Long bookTypeId) {
        this.arcOrgId = toArcOrgId(arcOrgId);
        this.bookTypeId = bookTypeId;
    }

    /**
     * An id that is no archive org's id is taken as a business org: the archive org whose
     * eafc_orgfield it is stands for it. Without such an archive org the id is kept.
     */
    private static Long toArcOrgId(Long orgId) {
        if (orgId == null || orgId == 0L || QueryServiceHelper.exists("eafc_arc_org", orgId)) {
            return orgId;
        }
        DynamicObject arcOrg = QueryServiceHelper.queryOne("eafc_arc_org", "id",
                new QFilter[]{new QFilter("eafc_orgfield", "=", orgId)});
        return arcOrg == null ? orgId : arcOrg.getLong("id");
    }

    /**
     * 默认分类方案。Every scheme is scored: a scheme of the requested org beats one without org,
     * which beats one of another org; the same for the book type (weighed less); the default flag
     * breaks ties, then the smaller id. Without any scheme an empty scheme is returned (no rows,
     * no management standards).
     */
    public CategoryScheme defaultScheme() {
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY,
                "id,eafc_arcorg.id,eafc_book_type.id,eafc_is_default", new QFilter[0]);
        Long bestId = null;
        int bestScore = Integer.MIN_VALUE;
        for (DynamicObject scheme : schemes) {
            int score = scopeScore(arcOrgId, scheme.getLong("eafc_arcorg.id")) * 10
                    + scopeScore(bookTypeId, scheme.getLong("eafc_book_type.id")) * 2
                    + (scheme.getBoolean("eafc_is_default") ? 1 : 0);
            if (score > bestScore || (score == bestScore && scheme.getLong("id") < bestId)) {
                bestScore = score;
                bestId = scheme.getLong("id");
            }
        }
        if (bestId == null) {
            log.info("没有分类方案，组织:{}，账簿类型:{}", arcOrgId, bookTypeId);
        }
        return new CategoryScheme(bestId, arcOrgId, bookTypeId);
    }

    /**
     * 2 when the scheme is of the requested scope, 1 when it has no scope, 0 otherwise. Without a
     * requested scope the schemes without one score highest.
     */
    private static int scopeScore(Long requested, long schemeValue) {
        boolean noRequest = requested == null || requested == 0L;
        if (schemeValue == 0L) {
            return noRequest ? 2 : 1;
        }
        return !noRequest && requested == schemeValue ? 2 : 0;
    }

    /**
     * 分类方案序列化（Base64，用于页面缓存）
     */
    public static String serializeToBase64Scheme(CategoryScheme scheme) {
        if (scheme == null) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(scheme);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new KDBizException("分类方案序列化失败:" + e.getMessage());
        }
    }

    /**
     * 分类方案反序列化；空串返回 null
     */
    public static CategoryScheme deserializeToBase64Scheme(String base64) {
        if (StringUtils.isBlank(base64)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return (CategoryScheme) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException("分类方案反序列化失败:" + e.getMessage());
        }
    }

    /**
     * 补齐编号：the smallest positive number that is not among existNums (compared as numbers,
     * so "0002" and "2" are the same; non-numeric values are ignored), left-padded with zeros to
     * digits. {"0001","3"} with 4 digits gives "0002".
     */
    public static String complementNumNoCover(Set<String> existNums, int digits) {
        java.util.Set<Long> used = new java.util.HashSet<>();
        if (existNums != null) {
            for (String num : existNums) {
                if (num != null && num.trim().matches("\\d+")) {
                    used.add(Long.parseLong(num.trim()));
                }
            }
        }
        long next = 1;
        while (used.contains(next)) {
            next++;
        }
        return StringUtils.leftPad(String.valueOf(next), digits, '0');
    }

    /**
     * 整理周期字段：半年报（BNB）按半年 eafc_halfyear，季报（JB）按季度 eafc_quarter，其余按月 eafc_month
     */
    public static String getCycleKey(DynamicObject category, DynamicObject business) {
        String busNum = business == null ? null : business.getString("number");
        if ("BNB".equals(busNum)) {
            return "eafc_halfyear";
        }
        if ("JB".equals(busNum)) {
            return "eafc_quarter";
        }
        return "eafc_month";
    }

    /**
     * 业务对应的纸质档案管理方式（默认分类方案中该业务行的 eafc_paper_manage_mode）：
     * "0" 卷、"1" 盒、"2" 件；未配置时为 "0"
     */
    public static String getPaperManageMode(String busNum) {
        if (StringUtils.isBlank(busNum)) {
            return "0";
        }
        CategoryScheme scheme = new CategoryManagerHelper(null, null).defaultScheme();
        DynamicObject row = scheme.getCategoryDyObjByBusNum(busNum);
        if (row == null) {
            return "0";
        }
        return StringUtils.defaultIfBlank(row.getString("eafc_paper_manage_mode"), "0");
    }
}
