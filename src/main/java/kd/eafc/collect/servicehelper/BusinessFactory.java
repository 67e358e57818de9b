/*
 * Resolves a business-type code to a new business service object. The code is parsed to an integer
 * and looked up through a fresh BusinessTypeConfig, and an unknown type gives null. A system type
 * is then dispatched on the code string itself. Any non-system type gets a
 * CustomBusinessServiceImpl bound to the type's number. Nothing is cached, so every call builds
 * new objects.
 */
package kd.eafc.collect.servicehelper;

import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.impl.AssetscardListServiceImpl;
import kd.eafc.collect.service.impl.AssetscardServiceImpl;
import kd.eafc.collect.service.impl.BankReconciliationServiceImpl;
import kd.eafc.collect.service.impl.BankReturnServiceImpl;
import kd.eafc.collect.service.impl.BankStatementServiceImpl;
import kd.eafc.collect.service.impl.BillServiceImpl;
import kd.eafc.collect.service.impl.CustomBusinessServiceImpl;
import kd.eafc.collect.service.impl.InvoiceServiceImpl;
import kd.eafc.collect.service.impl.JournalCashServiceImpl;
import kd.eafc.collect.service.impl.JournalDepositServiceImpl;
import kd.eafc.collect.service.impl.LedgerServiceImpl;
import kd.eafc.collect.service.impl.ReportServiceImpl;
import kd.eafc.collect.service.impl.SubLedgeServiceImpl;
import kd.eafc.collect.service.impl.TaxReportServiceImpl;
import kd.eafc.collect.service.impl.VoucherServiceImpl;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * 业务类型业务服务工厂
 */
public class BusinessFactory {

    public static AbstractBusinessService getBusinessService(String businessType){
        BusinessTypeConfig config = new BusinessTypeConfig();
        // Integer.valueOf throws NumberFormatException for a null or non-numeric code, so such
        // input never reaches the null return below.
        BusinessTypeDto typeDto = config.getBusinessObjByBusType(Integer.valueOf(businessType));
        if (typeDto == null){
            return null;
        }
        if (typeDto.isSystem()){
            // The switch compares the raw string, so a code such as "010" finds type 10 in the
            // lookup yet matches no case and returns null.
            switch (businessType){
                case "1": return new VoucherServiceImpl();
                case "3": return new BillServiceImpl();
                case "8": return new LedgerServiceImpl();
                case "9": return new SubLedgeServiceImpl();
                case "10":
                case "11":
                case "12":
                // Report codes 10, 11, 12 and 14 share one implementation, which receives the code
                // string.
                case "14":return new ReportServiceImpl(businessType);
                case "25": return new AssetscardListServiceImpl();
                case "7" : return new AssetscardServiceImpl();
                case "17": return new JournalDepositServiceImpl();
                case "18": return new JournalCashServiceImpl();
                case "20": return new BankStatementServiceImpl();
                case "13": return new BankReturnServiceImpl();
                case "19": return new BankReconciliationServiceImpl();
                case "16": return new TaxReportServiceImpl();
                case "99": return new InvoiceServiceImpl();
                default: return null;
            }
        }else {
            // Custom types are built from the configured number, not from the numeric code.
            return new CustomBusinessServiceImpl(typeDto.getNumber());
        }
    }

}
