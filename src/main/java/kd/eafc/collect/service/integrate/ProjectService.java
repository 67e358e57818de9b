/*
 * Runs archive collection for configured projects: execute(Object) loads a project, works out the
 * list of periods, saves one execution log per org, period and content, and then queues one task
 * per org and period on executorService. Each task groups the contents by their integration
 * system, checks that the system's list interface (and its auth interface, when needed) is
 * configured, and calls the private execute once per content. That method pages through the list
 * interface, downloads attached files to the archive database or a file server, builds an XML file
 * for each page, saves sub-logs and updates progress on the execution log. callInterface and
 * getToken share CACHE and a distributed lock per token key, so tokens are reused across threads
 * and nodes. reExecute rebuilds one-period projects from earlier sub-logs and runs them.
 * executeDelete sends reverse-archive requests for a project's latest successful run, in pages, on
 * a separate single-thread pool.
 */
package kd.eafc.collect.service.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.common.util.EnumUtils;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.service.integrate.fs.FileSystem;
import kd.eafc.collect.service.integrate.fs.FileSystemFactory;
import kd.eafc.collect.service.integrate.fs.FileSystemService;
import kd.eafc.collect.service.integrate.fs.TenantServiceImpl;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.collect.util.XmltoJson;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.ObjectUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/*
  方案执行
 */
public final class ProjectService {

	private static final Log LOGGER = LogFactory.getLog(ProjectService.class);

	/**
	 * Distributed cache shared across nodes; getToken is its only user, storing access tokens
	 * under keys built from the tenant id and the auth interface id.
	 */
	private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

	/**
	 * First page number sent to the list interface; paging in the private execute starts here and
	 * counts up by one.
	 */
	private static final int CURRENT_PAGE = 1;

	/**
	 * 采集线程池大小
	 */
	private static final ExecutorService executorService = ThreadPools.newExecutorService("eafc-integrate-project", Integer.valueOf(ConfigHelper.getValueIfEmpty("integrate_project_threads","1")));

	/**
	 * Only one thread, so reverse-archive page tasks from executeDelete run one at a time, in the
	 * order they are submitted.
	 */
	private static final ExecutorService delExecutorService = ThreadPools.newExecutorService("eafc-integrate-project-del", 1);

	/**
	 * Eagerly created singleton; callers reach it through getInstance because the constructor is
	 * private.
	 */
	private static final ProjectService INSTANCE = new ProjectService();

	private ProjectService() {}

	/**
	 * 返回单实例
	 * @return
	 */
	public static ProjectService getInstance() {
		return ProjectService.INSTANCE;
	}

	/*
	 *执行方案
	 */
	public Map<String, String> execute(Object projectId) {

		LOGGER.info("开始执行方案,方案ID:{}", projectId);

		// Holds errcode and description for the caller. A success result only means the collection
		// tasks were queued, because the real work runs later on executorService.
		Map<String, String> result = new HashMap<>();

		try {
			//获取方案信息和档案组织，档案内容信息
			DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(projectId, "eafc_im_project");
			Object billNo = project.getString("number");
			Object projectName = project.getString("name");
			// The project group is optional; without one the category name recorded in logs is an
			// empty string.
			Object categoryName = project.getDynamicObject("group") != null ? project.getDynamicObject("group").get("name") : "";
			Object desc = project.getString("eafc_desc");
			// Execute type "1" derives a single month from today; any other value uses an explicit
			// range of periods, either accounting-period records or calendar dates.
			String executeType = project.getString("eafc_execute_type");
			List<String> periodList = Lists.newArrayList();
			if (StringUtil.equals(executeType, "1")) { // 周期
				String period = project.getString("eafc_period");
				Date addMonth;
				// Period "1" steps back one month and "2" steps back two; any other value keeps
				// the current month. For example, a run in March with period "1" yields the
				// "yyyy-MM" text of February.
				if (StringUtil.equals(period, "1")) { // 上月
					addMonth = DateUtils.addMonth(new Date(), -1);
				} else if (StringUtil.equals(period, "2")) {
					addMonth = DateUtils.addMonth(new Date(), -2);
				} else  {
					addMonth = new Date();
				}
				periodList.add(DateUtils.format(addMonth, "yyyy-MM"));
			} else {
				// When both accounting-period bounds are set, every period record whose number
				// lies between the two numbers and whose period type matches the end period's type
				// is collected.
				if (null != project.get("fpy_period_start") && null != project.get("fpy_period_end")) {
					Object numberStart = project.getDynamicObject("fpy_period_start").get("fpy_number");
					Object numberEnd = project.getDynamicObject("fpy_period_end").get("fpy_number");
					DynamicObject periodEndObj = BusinessDataServiceHelper.loadSingle(project.getDynamicObject("fpy_period_end").get("id"), "fpy_period");
					// The end period is reloaded in full here because its period type id is needed
					// for the filter, and the reference held on the project may not carry that
					// field.
					QFilter qFilter = new QFilter("fpy_number", ">=", numberStart).and("fpy_number", "<=", numberEnd).and("fpy_periodtype.id", "=", periodEndObj.getDynamicObject("fpy_periodtype").get("id"));
					DynamicObjectCollection query = QueryServiceHelper.query("fpy_period", "fpy_number", qFilter.toArray());
					periodList.addAll(query.stream().map(period -> period.getString("fpy_number")).collect(Collectors.toList()));
				} else {
					// Calendar fallback: both dates are cut down to "yyyy-MM" and every month from
					// start to end, both inclusive, is listed.
					String fperiodStart = DateUtils.format(project.getDate("eafc_period_start"), "yyyy-MM");
					String fperiodEnd = DateUtils.format(project.getDate("eafc_period_end"), "yyyy-MM");
					YearMonth periodStart = YearMonth.parse(fperiodStart);
					YearMonth periodEnd = YearMonth.parse(fperiodEnd);
					// compareTo(...) < 1 means start is not after end. A start in November and an
					// end in the following January give three entries; a start after the end gives
					// an empty list, and then get(0) in the log call below throws, so the catch
					// returns the generic failure.
					while (periodStart.compareTo(periodEnd) < 1 ) {
						periodList.add(periodStart.toString());
						periodStart = periodStart.plusMonths(1);
					}
				}
			}
			// At least one archive org entry and at least one content entry are required;
			// otherwise nothing is queued and a failure result is returned at once.
			DynamicObjectCollection orgCollections = project.getDynamicObjectCollection("eafc_entryentity_org");
			if (CollectionUtils.isEmpty(orgCollections)) {
				result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
				result.put("description", "归档组织为空");
				return result;
			}

			DynamicObjectCollection contentCollections = project.getDynamicObjectCollection("eafc_entryentity_content");
			if (CollectionUtils.isEmpty(contentCollections)) {
				result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
				result.put("description", "归档内容为空");
				return result;
			}

			// User and tenant are read on the calling thread and captured by the worker lambda
			// below, which passes them on through interfaceJson.
			String archivist = RequestContext.get().getUserId();
			String tenantId = RequestContext.get().getTenantId();
			LOGGER.info("开始执行方案: 名称{}, 编号:{}, 归档人:{}, 租户:{}, 归档期间范围:{} - {}, 描述:{}",
					projectName, billNo, RequestContext.get().getUserName(), tenantId, periodList.get(0), periodList.get(periodList.size() - 1), desc);

			// Stamped before any work starts. executeDelete keeps only execution logs created at
			// or after this time, so a reverse archive covers the latest run only.
			updateLastExecuteTime(projectId);

			// Work is split per org and per period. Each pair gets a fresh batchNum, which is
			// shared by all of that pair's content logs and by the worker task, and
			// getProjectExecLog finds a log again by batchNum, content and period.
			for (DynamicObject orgInfo : orgCollections) {
				String orgNo = orgInfo.getDynamicObject("eafc_arcorg").getString("number");
				String orgName = orgInfo.getDynamicObject("eafc_arcorg").getString("name");
				// A missing book type on the org entry falls back to the default book type, and
				// that value is used both in logs and in request parameters.
				DynamicObject bookType = ObjectUtil.defaultIfNull(orgInfo.getDynamicObject("eafc_book_type"), BookTypeUtil.getDefaultBookType());
				for (String period : periodList) {
					String batchNum = UUID.randomUuid();

					// Logs are saved synchronously before the task is queued, so getProjectExecLog
					// in the worker can already find them. If a save throws, the outer catch
					// returns failure, while tasks already queued for earlier pairs keep running.
					for (DynamicObject projectContent : contentCollections) {
						// 创建项目执行日志
						DynamicObject content = BusinessDataServiceHelper.loadSingleFromCache(projectContent.getDynamicObject("eafc_content").get("id"), "eafc_im_content");
						JSONObject logJson = new JSONObject();
						logJson.put("categoryName", categoryName);
						logJson.put("project", project);
						logJson.put("projectName", projectName);
						logJson.put("content", content);
						logJson.put("contentName", ((OrmLocaleValue) content.get("name")).get("zh_CN"));
						logJson.put("org", orgInfo.getDynamicObject("eafc_arcorg"));
						logJson.put("bookType", bookType);
						logJson.put("period", period);
						logJson.put("batchNum", batchNum);
						logJson.put("archivist", archivist);
						saveProjectExecLog(logJson);
					}

					//多线程处理，线程池的大小由配置决定
					executorService.execute(() -> {
						//按照集成系统分组
						Map<Object, List<DynamicObject>> collect = contentCollections.stream().collect(Collectors.groupingBy(con -> {
							// Grouping key is the content's group id, which the loop below loads
							// as an eafc_im_system record, so each group holds the contents served
							// by one integration system.
							DynamicObject cont = BusinessDataServiceHelper.loadSingleFromCache(con.getDynamicObject("eafc_content").get("id"), "eafc_im_content");
							return cont.getDynamicObject("group").get("id");
						}));
						// Systems are handled one after another inside the same task. A system
						// with no list interface, or one that needs auth but has no auth
						// interface, is skipped with an error log while the other systems still
						// run.
						for (Map.Entry<Object, List<DynamicObject>> map : collect.entrySet()) {
							Object systemId = map.getKey();
							//根据系统id获取系统信息
							DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "eafc_im_system");
							String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class) + "://"
									+ system.getString("eafc_ip") + (system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : "");
							JSONObject interfaceJson = new JSONObject();
							// Loads every data source of this system and groups them by
							// data-source type number. interfaceJson then maps each type number to
							// a list, and later lookups (LIST, AUTH, COUNT, DOWNLOAD, PUSHSTATUS)
							// take element 0 of that list.
							Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds",
									EafcUtil.getAllFieldSql("eafc_im_ds"), new QFilter("group.id", "=", systemId)
											.toArray());
							interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds ->
								ds.getDynamicObject("eafc_im_dstype").getString("number")
							)));
							if (!interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.LIST.getVal())) {
								LOGGER.error("未配置数据清单接口,系统:{}", system.getString("name"));
								continue;
							} else {
								List<DynamicObject> list = (List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.LIST.getVal());
								// Only the first list interface's eafc_need_auth flag decides
								// whether an auth interface is required.
								if (list.get(0).getBoolean("eafc_need_auth") && !interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.AUTH.getVal())) {
									LOGGER.error("未配置授权接口,系统:{}", system.getString("name"));
									continue;
								}
							}
							// Context common to all contents of this system; callInterface,
							// getToken and the log writers read these keys back by name.
							interfaceJson.put("tenantId", tenantId);
							interfaceJson.put("archivist", archivist);
							interfaceJson.put("project", project);
							interfaceJson.put("projectName", projectName);
							interfaceJson.put("categoryName", categoryName);
							interfaceJson.put("systemName", system.getString("name"));
							interfaceJson.put("org", orgInfo.getDynamicObject("eafc_arcorg"));
							interfaceJson.put("orgName", orgName);
							interfaceJson.put("orgNo", orgNo);
							interfaceJson.put("bookType", bookType);
							interfaceJson.put("period", period);
							interfaceJson.put("batchNum", batchNum);
							interfaceJson.put("requestPath", requestPath);
							List<DynamicObject> projectContents = map.getValue();
							for (DynamicObject projectContent : projectContents) {
								DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(projectContent.getDynamicObject("eafc_content").get("id"), "eafc_im_content");
								String contentNo = dynamicObject.getString("number");

								String contentName = ((OrmLocaleValue) dynamicObject.get("name")).get("zh_CN");
								// Archive type "1" stores files in the archive database, "2" takes
								// the print-template path in the private execute, and "3" uses a
								// configured file server; a blank value becomes "1" for both main
								// files and attachments.
								String archivetype = StringUtil.defaultIfEmpty(dynamicObject.getString("eafc_file_archivetype"), "1"); // 默认归档数据库
								String appendArchivetype = StringUtil.defaultIfEmpty(dynamicObject.getString("eafc_append_archivetype"), "1"); // 默认归档数据库
								DynamicObject printTpl = dynamicObject.getDynamicObject("eafc_printtpl");
								DynamicObject printTplNew = dynamicObject.getDynamicObject("eafc_printtpl_new");
								DynamicObject fileSystem = dynamicObject.getDynamicObject("eafc_fs");
								DynamicObject appendFileSystem = dynamicObject.getDynamicObject("eafc_append_fs");
								Object businessTypeId = dynamicObject.getDynamicObject("eafc_business_type").get("id");
								DynamicObject businessTypeObj = BusinessDataServiceHelper.loadSingleFromCache(businessTypeId, "eafc_business_type");
								String eafcBusinesstype = businessTypeObj.getString("eafc_businesstype");
								DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
								// Maps a response field name to an internal field name for this
								// content. callInterface uses it only when the called interface
								// has no rename entries of its own. Two entries with the same
								// response name make Collectors.toMap throw.
								Map<String, String> keyMap = entryentity.stream().filter(entry -> StringUtil.isNotBlank(entry.getString("eafc_res_ds_param_name"))).collect(Collectors.toMap(entry -> entry.getString("eafc_res_ds_param_name"), entry -> entry.getString("eafc_res_param_name")));


								// Runs once per content of the current system, within the task for
								// one org and period.
								LOGGER.info("开始执行方案,归档组织名称:{}, 编号:{}, 期属:{}, 批次号:{}, 内容名称:{}, 编码:{}", orgName, orgNo, period, batchNum, contentName, contentNo);

								JSONObject newInterfaceJson = new JSONObject(interfaceJson);
								newInterfaceJson.put("content", dynamicObject);
								newInterfaceJson.put("contentName", contentName);
								newInterfaceJson.put("contentNo", contentNo);
								// The content parameter tag holds comma-joined bill ids for
								// projects built by reExecute; getInfo sends it as "ids".
								newInterfaceJson.put("contentParam", projectContent.getString("eafc_content_param_tag"));
								newInterfaceJson.put("archivetype", archivetype);
								newInterfaceJson.put("appendArchivetype", appendArchivetype);
								newInterfaceJson.put("printTpl", printTpl);
								newInterfaceJson.put("printTplNew", printTplNew);
								newInterfaceJson.put("fileSystem", fileSystem);
								newInterfaceJson.put("appendFileSystem", appendFileSystem);
								newInterfaceJson.put("eafcBusinesstype", eafcBusinesstype);
								newInterfaceJson.put("keyMap", keyMap);
								// Runs synchronously on this worker thread, so the contents of one
								// task are collected one after another.
								execute(newInterfaceJson);
							}
						}
					});
				}
			}
			// Reached once every org and period task has been queued, not once the tasks have
			// finished.
			result.put("errcode", ErrorType.SUCCESS.getErrcode());
			result.put("description", "操作成功,请在方案执行日志页面查看进度");
		} catch (Exception e) {
			LOGGER.error("方案执行失败, Exp:{}", e);
			result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
			result.put("description", ErrorType.DEAL_SERVICE_IS_FAIL.getDescription());
		}

		return result;
	}

	public void reExecute(List<Object> billIds) {

		// Rebuilds and runs collection for chosen base bills: bills are grouped by org and book
		// type, their earlier sub-logs give back content and period, and one single-period project
		// is saved and executed per org, book type, content and period.
		LOGGER.info("开始重新采集,billIds:{}", billIds);

		try {
			// Bill ids come from the caller, while eafc_uniqueid is the value that matches
			// eafc_billid in the sub-logs.
			DynamicObjectCollection baseBillCollection = QueryServiceHelper.query("eafc_base_bill", "eafc_arcorg.id,eafc_book_type.id,eafc_uniqueid", new QFilter("id", "in", billIds).toArray());
			// Group key is "orgId_bookTypeId", and split("_") below expects exactly those two
			// parts.
			Map<String, List<DynamicObject>> baseBillMap = baseBillCollection.stream().collect(Collectors.groupingBy(baseBill ->
					String.format("%s_%s", baseBill.getString("eafc_arcorg.id"), baseBill.getString("eafc_book_type.id"))));
			baseBillMap.forEach((groupKey, value) -> {
				String[] split = groupKey.split("_");
				Map<String, List<String>> map = Maps.newHashMap();
				// 根据之前采集日志获取批次号、归档组织、期属、内容
				QFilter qFilter = new QFilter("eafc_billid", "in", value.stream().map(v -> v.getString("eafc_uniqueid")).toArray())
						.and("eafc_arcorg.id", "=", split[0]).and("eafc_book_type.id", "=", split[1]);
				// Sub-logs of these bills for this org and book type are grouped on all five
				// fields, so a bill collected several times for the same content and period counts
				// once.
				DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
						"eafc_im_proj_exec_sub_log", "id,eafc_billid,eafc_content.id,eafc_arcorg.id,eafc_period,eafc_book_type.id",
						qFilter.toArray(), "id desc").groupBy(new String[]{"eafc_billid", "eafc_content.id", "eafc_arcorg.id",
						"eafc_period", "eafc_book_type.id"}).finish();
				try {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						// A sub-log book type id of "0" is replaced by the default book type id,
						// so such rows join the default book's group. The key has four
						// "_"-separated parts: org, book type, content and period.
						String key = String.format("%s_%s_%s_%s", row.getString("eafc_arcorg.id"),
								!"0".equals(row.getString("eafc_book_type.id")) ? row.getString("eafc_book_type.id") : BookTypeUtil.getDefaultBookTypeId(),
								row.getString("eafc_content.id"), row.getString("eafc_period"));
						// Collects bill ids per key; each key later becomes one project whose
						// content parameter lists these ids.
						if (map.containsKey(key)) {
							map.get(key).add(row.getString("eafc_billid"));
						} else {
							List<String> list = Lists.newArrayList();
							list.add(row.getString("eafc_billid"));
							map.put(key, list);
						}
					}
				} finally {
					// The DataSet is closed in finally so the query resources are released even
					// when reading a row fails.
					dataSet.close();
				}
				List<DynamicObject> projects = Lists.newArrayList();
				map.forEach((key1, value1) -> {
					String[] split1 = key1.split("_");
					String orgId = split1[0];
					String bookTypeId = split1[1];
					String contentId = split1[2];
					String period = split1[3];

					// Ids are parsed from the string key; org, book type and content are loaded in
					// full because their names are used in the project name and they are set as
					// references on the entries.
					DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.parseLong(orgId), "eafc_arc_org");
					DynamicObject bookType = BusinessDataServiceHelper.loadSingle(Long.parseLong(bookTypeId), "eafc_book_type");
					DynamicObject content = BusinessDataServiceHelper.loadSingle(Long.parseLong(contentId), "eafc_im_content");

					DynamicObject project = BusinessDataServiceHelper.newDynamicObject("eafc_im_project");
					// The current time in milliseconds serves as the project number; name and
					// number mark it as a re-collection project.
					project.set("number", System.currentTimeMillis() + "");
					project.set("name", String.format("重新采集-%s_%s_%s_%s", org.getString("name"), bookType.getString("name"), content.getString("name"), period));
					// Type "2" makes execute(Object) take the accounting-period branch, and
					// setting start and end to the same period yields exactly one period.
					project.set("eafc_execute_type", "2"); // 执行周期：期间
					DynamicObject periodObj = BusinessDataServiceHelper.loadSingle("fpy_period", EafcUtil.getAllFieldSql("fpy_period"),
							new QFilter[]{new QFilter("fpy_number", "=", period)});
					// This return leaves only the current lambda call, so a key whose period
					// number has no period record is skipped while the other keys are still built.
					if (periodObj == null) {
						LOGGER.info("重新采集会计期间不存在:{}", period);
						return;
					}
					project.set("fpy_period_start", periodObj);
					project.set("fpy_period_end", periodObj);
					project.set("status", "C");
					DynamicObjectCollection entryentityOrg = project.getDynamicObjectCollection("eafc_entryentity_org");
					DynamicObjectType orgType = entryentityOrg.getDynamicObjectType();
					DynamicObject entryOrg = new DynamicObject(orgType);
					entryOrg.set("eafc_arcorg", org);
					entryOrg.set("eafc_book_type", bookType);
					entryentityOrg.add(entryOrg);
					DynamicObjectCollection entryentityContent = project.getDynamicObjectCollection("eafc_entryentity_content");
					DynamicObjectType contentType = entryentityContent.getDynamicObjectType();
					DynamicObject entryContent = new DynamicObject(contentType);
					entryContent.set("eafc_content", content);
					entryentityContent.add(entryContent);
					// The visible parameter field is cut to at most 100 characters; the full
					// comma-joined id list goes into the tag field, which execute(Object) reads.
					String contentParam = StringUtil.join(value1, ",");
					entryContent.set("eafc_content_param", contentParam.substring(0, Math.min(contentParam.length(), 100)));
					entryContent.set("eafc_content_param_tag", contentParam);
					projects.add(project);
				});
				// Projects are saved first so they have primary keys; execute(Object) then loads
				// each one by id and queues its tasks.
				if (!projects.isEmpty()) {
					SaveServiceHelper.save(projects.toArray(new DynamicObject[0]));
					projects.stream().map(DataEntityBase::getPkValue).forEach(projectId -> {
						Map<String, String> result = execute(projectId);
						LOGGER.info("方案执行结果:{},方案id:{}", result, projectId);
					});
				}
			});
		} catch (Exception e) {
			// Any failure stops the groups that have not been handled yet; it is logged and not
			// reported to the caller.
			LOGGER.error("重新采集失败", e);
		}
	}

	/**
	 * 执行反归档
	 * @param projectId
	 * @return
	 */
	public Map<String, String> executeDelete(Object projectId) {
		// Reverse-archives the records from a project's latest successful collection run and
		// returns once the page tasks are queued.
		LOGGER.info("开始执行反归档,方案ID:{}", projectId);
		Map<String, String> result = new HashMap<>();

		try {
			// Reads the last execution time stamped by execute(Object). A missing project makes
			// the next line throw, and the catch turns that into a failure result.
			DynamicObject project = QueryServiceHelper.queryOne("eafc_im_project", "eafc_lastexecutetime", new QFilter[]{
					new QFilter("id", "=", projectId)
			});

			// 根据方案ID、执行结果状态、成功数量、最近执行时间筛选项目执行结果日志
			QFilter logFilter = new QFilter("eafc_project.id", "=", projectId)
					.and("eafc_exec_status", "=", "2")
					.and("eafc_sucess_count", ">", 0)
					.and("createtime", ">=", project.getDate("eafc_lastexecutetime"));

			// Only logs with status "2", a success count above 0 and a create time at or after the
			// last run are selected.
			DynamicObjectCollection execLogCollection = QueryServiceHelper.query("eafc_im_project_exec_log",
					"id,eafc_period,eafc_arcorg.number,eafc_arcorg.name,eafc_content.eafc_business_type.eafc_businesstype,eafc_book_type.number,eafc_book_type.name",
					logFilter.toArray());

			// Throwing here sends control to the catch, so its message shows up in the returned
			// description.
			if (execLogCollection.isEmpty()) {
				throw new Exception("没有反归档的数据");
			}

			for (DynamicObject execLog : execLogCollection) {
				QFilter subLogFilter = new QFilter("eafc_pro_logid", "=", execLog.get("id"))
						.and("eafc_status", "=", "0"); // 是否验证文件（否）时才调用反归档接口
				// Primary keys of every matching sub-log for this execution log; they are paged
				// below.
				List<Object> subLogPkIds = QueryServiceHelper.queryPrimaryKeys("eafc_im_proj_exec_sub_log", subLogFilter.toArray(), null, -1);
				// Pages of 500 ids; each page is queried and handed to delExecutorService as one
				// task, so one reverse-archive request carries at most 500 bill ids.
				DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(subLogPkIds, 500, new HashMap<>());
				dataHelper.execProvidePager(new IDataPagerExec<Object>() {
					@Override
					public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {

						DynamicObjectCollection subLogObjs = QueryServiceHelper.query("eafc_im_proj_exec_sub_log", "eafc_billid,eafc_content", new QFilter[]{
								new QFilter("id", "in", idList)
						});

						delExecutorService.execute(() -> {
							Map<String, Object> paramMap = new HashMap<>();
							// The content is read from the first row only, because every sub-log
							// under one execution log is saved with that log's single content.
							Long contentId = subLogObjs.get(0).getLong("eafc_content");
							paramMap.put("accountBookNo", execLog.getString("eafc_arcorg.number"));
							paramMap.put("accountBookName", execLog.getString("eafc_arcorg.name"));
							paramMap.put("institutionIssuesNo", execLog.getString("eafc_book_type.number"));
							paramMap.put("institutionIssuesName", execLog.getString("eafc_book_type.name"));
							paramMap.put("period", execLog.getString("eafc_period"));
							paramMap.put("businessType", execLog.getString("eafc_content.eafc_business_type.eafc_businesstype"));
							// Bill ids of the page are joined with commas into a single parameter.
							paramMap.put("billids", StringUtil.join(subLogObjs.stream().map(obj -> obj.getString("eafc_billid")).toArray(), ","));
							paramMap.put("archivist", RequestContext.get().getUserName());
							// The data source name is added only when the content id is present
							// and non-zero; otherwise the request goes without it.
							if (null != contentId && 0 != contentId){
								DynamicObject content = QueryServiceHelper.queryOne("eafc_im_content", "group.name", new QFilter[]{
										new QFilter("id", "=", contentId)
								});
								String dataSource = content.getString("group.name");
								paramMap.put("dataSource",dataSource);
							}
							new IntegrateService().isRepeatArchive(paramMap);
						});
					}
				});

			}

			// Success here means the tasks were queued; results are recorded elsewhere, as the
			// description says.
			result.put("errcode", ErrorType.SUCCESS.getErrcode());
			result.put("description", "操作成功,请在在线接收日志中查看记录");
		} catch (Exception e) {
			LOGGER.error("执行反归档失败, Exp:{}", e);
			result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
			result.put("description", "执行反归档失败:" + e.getMessage());
		}
		return result;
	}

	/**
	 * 执行任务
	 */
	private void execute(JSONObject interfaceJson) {
		// Collects one content for one org and period, page by page, and moves the execution log
		// from its initial state to 100% with final counts.
		String orgNo = interfaceJson.getString("orgNo");
		String orgName = interfaceJson.getString("orgName");
		String period = interfaceJson.getString("period");
		String contentName = interfaceJson.getString("contentName");

		String archivetype = interfaceJson.getString("archivetype");
		String appendArchivetype = interfaceJson.getString("appendArchivetype");
		DynamicObject printTpl = (DynamicObject) interfaceJson.get("printTpl");
		DynamicObject printTplNew = (DynamicObject) interfaceJson.get("printTplNew");
		DynamicObject fileSystem = (DynamicObject) interfaceJson.get("fileSystem");
		DynamicObject appendFileSystem = (DynamicObject) interfaceJson.get("appendFileSystem");

		String batchNum = interfaceJson.getString("batchNum");

		String eafcBusinesstype = interfaceJson.getString("eafcBusinesstype");

		// Page size comes from configuration per business type (see getPageSize) and is stored so
		// getInfo sends the same size it is compared against below.
		int pageSize = getPageSize(eafcBusinesstype);
		interfaceJson.put("pageSize", pageSize);

		// Finds the execution log saved by execute(Object) for this batch, content and period;
		// saveProjectExecSubLog reads its id from interfaceJson.
		Object logId = getProjectExecLog(interfaceJson);
		interfaceJson.put("logId", logId);

		AtomicInteger successCount = new AtomicInteger(0);
		AtomicInteger failCount = new AtomicInteger(0);

		// File-server clients are created only for archive type "3" with a configured file system,
		// one for main files and one for attachments; both are closed in finally.
		FileSystemService fileSystemService = null;
		if (StringUtil.equals(archivetype, "3") && null != fileSystem) {
			DynamicObject fs = BusinessDataServiceHelper.loadSingleFromCache(fileSystem.get("id"), "eafc_im_fs");
			fileSystemService = FileSystemFactory.getFileSystemService(buildFileSystem(fs));
		}

		FileSystemService appendFileSystemService = null;
		if (StringUtil.equals(appendArchivetype, "3") && null != appendFileSystem) {
			DynamicObject fs = BusinessDataServiceHelper.loadSingleFromCache(appendFileSystem.get("id"), "eafc_im_fs");
			appendFileSystemService = FileSystemFactory.getFileSystemService(buildFileSystem(fs));
		}

		IntegrateService integrateService = new IntegrateService();

		boolean isFinish = false; //是否循环完成， true 完成，false 未完成
		int currentPage = CURRENT_PAGE;
		// -1 means no count interface is configured, so progress falls back to page-based
		// estimates until a page reports totalElements.
		int totalCount = -1; //应归多少条  -1 没有拿到count值
		try {
			totalCount = getCount(interfaceJson);
			// A reported count of 0 skips paging entirely, and the log goes straight to 100% with
			// zero counts.
			if (totalCount == 0) { // 0条数据，不需要采集
				isFinish = true;
			}
			// Paging stops on an empty page or after a short page. With pageSize 100 and 250
			// records, pages 1 and 2 are full and page 3 has 50, so page 3 is processed and the
			// loop ends; with exactly 200 records, page 3 is empty and the loop ends without
			// processing it.
			while (!isFinish) { //分页获取接收数据

				JSONObject infoJson = getInfo(currentPage, interfaceJson); //获取json信息

				if (CollectionUtils.isEmpty(infoJson.getJSONArray("data"))) {
					isFinish = true;
					continue;
				}

				// A short page is still processed in full; the flag only stops the next iteration.
				if (infoJson.getJSONArray("data").size() != pageSize) {
					isFinish = true;
				}

				// Rebuilt for every page, so downloadFile and createXmlAndUpload get the same org,
				// book, period, batch and business-type fields each time.
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("accountBookNo", orgNo);
				paramMap.put("accountBookName", orgName);
				paramMap.put("institutionIssuesNo", ((DynamicObject)interfaceJson.get("bookType")).getString("number"));
				paramMap.put("institutionIssuesName", ((DynamicObject)interfaceJson.get("bookType")).getString("name"));
				paramMap.put("period", period);
				paramMap.put("batchNumber", batchNum);
				paramMap.put("businessType", eafcBusinesstype);

				//生成并上传文件
				if (!StringUtil.equals(archivetype, "2")) {
					//下载文件并上传
					downloadFile(interfaceJson, integrateService, infoJson, paramMap, fileSystemService, appendFileSystemService, false);
				} else {
					// Print mode needs a template: the new template field takes precedence over
					// the old one, and with neither set the exception ends the loop through the
					// catch, which marks the log failed.
					String printTplNumber;
					//获取模板
					if (null != printTplNew) {
						printTplNumber = printTplNew.getString("number");
					} else {
						if (null != printTpl) {
							printTplNumber = printTpl.getString("number");
						} else {
							throw new Exception("未配置打印模板");
						}
					}

					// The template number travels on infoJson to createXmlAndUpload. Passing
					// isPrint true makes downloadFile treat every file as an attachment.
					infoJson.put("printTplNumber", printTplNumber);
					//下载附件并上传
					downloadFile(interfaceJson, integrateService, infoJson, paramMap, fileSystemService, appendFileSystemService, true);
				}

				// Name is content_period_page.xml. When a content parameter is set, as in
				// reExecute projects, a yyyyMMddHHmmss stamp is added, so names from repeated runs
				// of the same page differ.
				paramMap.put("fileName", contentName + "_" + period + "_" + currentPage
						+ (StringUtil.isBlank(interfaceJson.getString("contentParam")) ? "" : ("_" + DateUtils.getDate("yyyyMMddHHmmss")))
						+ ".xml");
				infoJson.put("integrateSystem", interfaceJson.getString("systemName"));
				LOGGER.info("调用生成xml文件接口开始, 数据：{}, 参数:{}", infoJson.getJSONArray("data").size(), paramMap);

				//生成xml文件并上传
				integrateService.createXmlAndUpload(infoJson, paramMap);

				// Success is counted per record of the page after the XML upload returns. A
				// failure anywhere earlier in the page skips this line, so that page adds nothing.
				successCount.addAndGet(infoJson.getJSONArray("data").size());
				// With no count interface, the list response's totalElements, if present, sets the
				// total once and is then used for progress.
				if (totalCount == -1 && StringUtil.isNotEmpty(infoJson.get("totalElements"))) {
					totalCount = infoJson.getIntValue("totalElements");
				}

				//保存项目执行明细日志
				saveProjectExecSubLog(interfaceJson, infoJson.getJSONArray("data"), paramMap.get("fileName").toString());

				// With a known total, progress is min(page*pageSize, total)*100/total in integer
				// arithmetic; for pageSize 100 and total 250, page 2 gives 200*100/250 = 80%. With
				// no total, the page number itself is the percentage while it is below pageSize,
				// and 99% after that.
				updateProjectExecLog(logId, totalCount > 0 ? Math.min(currentPage * pageSize, totalCount) * 100 / totalCount + "%"
						: currentPage < pageSize ? currentPage + "%" : "99%",
						totalCount, successCount.get(), failCount.get());
				currentPage++;
			}
			// Without any count, the number of records actually collected becomes the total.
			totalCount = totalCount != -1 ? totalCount : successCount.get();

			LOGGER.info("该组织:{}在期属:{}下应归档内容:{}数量为{}", orgName, period, contentName, totalCount);

			//修改项目执行日志，进度设为100%
			updateProjectExecLog(logId, "100%", totalCount, successCount.get(), failCount.get());
		} catch (Exception e) {
			// Any failure ends this content. failCount becomes 1, so the 100% update below marks
			// the log failed, while pages saved before the failure keep their sub-logs and
			// uploads.
			LOGGER.error("该组织:{}在期属:{}下应归档内容:{},执行失败", orgName, period, contentName, e);
			failCount.incrementAndGet();
			//修改项目执行日志，进度设为100%
			updateProjectExecLog(logId, "100%", totalCount, successCount.get(), failCount.get());
		} finally {
			// Closed in finally so file-server connections are released on both success and
			// failure.
			if (null != fileSystemService) {
				fileSystemService.close();
			}
			if (null != appendFileSystemService) {
				appendFileSystemService.close();
			}
		}
	}

	/**
	 * Walks each record of the page that has a non-empty "file" array, sorts that array by
	 * isMainFile ascending, then fetches and uploads each file in turn. Without isPrint, the first
	 * file after sorting uses the main archive type and file server, and every other file uses the
	 * attachment ones; with isPrint, all files use the attachment settings.
	 */
	private void downloadFile(JSONObject interfaceJson, IntegrateService integrateService, JSONObject infoJson,
							  Map<String, Object> paramMap, FileSystemService fileSystemService,
							  FileSystemService appendFileSystemService, boolean isPrint) {
		// A copy of the page's parameters, so the per-file "fileName", "file" and "filePath" keys
		// added below do not go into the XML parameters.
		Map<String, Object> newParamMap = Maps.newHashMap(paramMap);
		JSONArray dataJson = infoJson.getJSONArray("data");
		for (Object archiveInfoObj : dataJson) {
			JSONObject info = (JSONObject) archiveInfoObj;
			if (null != info.get("file") && info.get("file") instanceof JSONArray && info.getJSONArray("file").size() != 0){
				JSONArray fileArr = info.getJSONArray("file");
				fileArr.sort(Comparator.comparing(a -> ((JSONObject) a).getInteger("isMainFile")));
				for (int i = 0; i < fileArr.size(); i++) {
					JSONObject fileInfoJsonObj = (JSONObject) fileArr.get(i);
					String fileName = fileInfoJsonObj.getString("fileName");
					Integer isMainFile = fileInfoJsonObj.getInteger("isMainFile");
					String url = fileInfoJsonObj.getString("download");
					newParamMap.put("fileName", fileName);
					File tempFile = null;
					StopWatch stopWatch = new StopWatch();
					try {
						stopWatch.start();
						// Chooses the storage route for this file: index 0 outside print mode
						// follows archivetype, every other case follows appendArchivetype.
						String archivetype = i == 0 && !isPrint ? interfaceJson.getString("archivetype") : interfaceJson.getString("appendArchivetype");
						// Route "1": an http(s) URL is fetched directly, while a missing or
						// non-http URL needs the configured download interface.
						if (StringUtil.equals(archivetype, "1")) {
							// 备份文件到归档数据库
							if (StringUtil.isNotBlank(url) && url.startsWith("http")) {
								// The temp file keeps the source extension; a name without a dot
								// yields an empty extension part.
								String pre = StringUtil.substringAfterLast(fileName, ".");
								tempFile = File.createTempFile("temp", "." + pre);
								// 若是以fileName结尾，则对地址进行转码
								if (url.endsWith(fileName)) {
									String encode = URLEncoder.encode(fileName, "utf-8");
									url = url.substring(0, url.lastIndexOf("/") + 1) + encode.replace("+", "%20");
								}
								download(url, tempFile);
								LOGGER.info("根据url下载文件,url:{},fileName:{},size:{}", url, fileName, tempFile.length());
							} else {
								if (null != interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.DOWNLOAD.getVal())) {
									tempFile = downLoad(fileName, isMainFile, interfaceJson);
									LOGGER.info("根据接口下载文件,fileName:{},size:{}", fileName, tempFile.length());
								} else {
									throw new KDBizException("文件下载地址为空且未配置文件下载接口");
								}
							}

						} else {
							// 备份文件到文件服务器
							FileSystemService fsService = i == 0 && !isPrint ? fileSystemService : appendFileSystemService;
							// Any route other than "1" needs both a URL and a file-server client;
							// a route with no configured file system leaves the client null and
							// fails here.
							if (StringUtil.isNotBlank(url) && null != fsService) {
								// Ordinary file servers are read into a temp file that is uploaded
								// below. A TenantServiceImpl instead gets the remote path passed
								// straight to upload, with no local copy.
								if (!(fsService instanceof TenantServiceImpl)) {
									String pre = StringUtil.substringAfterLast(fileName, ".");
									tempFile = File.createTempFile("temp", "." + pre);
									try (OutputStream outputStream = Files.newOutputStream(tempFile.toPath())) {
										fsService.getObject(url, outputStream);
										outputStream.flush();
									}
									LOGGER.info("根据文件服务器下载文件,url:{},fileName:{},size:{}", url, fileName, tempFile.length());
								} else {
									// 多租户文件服务直接按地址上传
									newParamMap.put("filePath", url);
									integrateService.upload(newParamMap);
									LOGGER.info("根据星瀚多租户下载文件,url:{},fileName:{}", url, fileName);
								}
							} else {
								throw new KDBizException("文件下载地址为空");
							}
						}
						// Only routes that produced a local temp file upload it here.
						if (tempFile != null) {
							//生成并上传文件
							newParamMap.put("file", tempFile);
							integrateService.upload(newParamMap);
						}
					} catch (Throwable e) {
						LOGGER.error("下载文件失败,fileName:{}, Exp:{}", fileName, e);
						// One failed file ends the whole page, because the rethrown exception
						// reaches the catch in the private execute.
						throw new KDBizException("下载文件失败:" + fileName + "," + e.getMessage());
					} finally {
						stopWatch.stop();
						LOGGER.info("下载文件,url:{},fileName:{},耗时:{}ms", url, fileName, stopWatch.getTime());
						if (tempFile != null) {
							// The temp file is deleted in finally whether or not the upload
							// succeeded.
							tempFile.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Plain GET to a full URL, streaming the body into tempFile. Any status other than 200 throws
	 * before the file is written.
	 */
	public void download(String url, File tempFile) throws Exception {
		InputStream inputStream = null;
		try (CloseableHttpResponse httpResponse = HttpClientUtil.doHttpsGetHttpEntity(url,"utf-8")) {
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				throw new KDBizException("下载请求返回异常,返回码:" + httpResponse.getStatusLine().getStatusCode());
			}
			HttpEntity entity = httpResponse.getEntity();
			inputStream = entity.getContent();
			try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
				IOUtils.copy(inputStream, fileOutputStream);
			}
		} finally {
			// The entity stream is closed after the response itself has been closed by
			// try-with-resources.
			if (null != inputStream) {
				inputStream.close();
			}
		}
	}

	/**
	 * Returns an access token for the system's auth interfaces, from CACHE when present, otherwise
	 * by calling an auth interface under a distributed lock, and returns null when no token can be
	 * obtained. AUTH-type data sources are split into those that need a token themselves and those
	 * that do not.
	 */
	private String getToken(String tenantId, String requestPath,
							JSONObject interfaceJson, boolean isSecondAuth) {
		List<DynamicObject> interfaceObjs = (List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.AUTH.getVal());

		//筛选出需要授权和不需要授权的authObj
		List<DynamicObject> noNeedAuthInterfaceObjs = interfaceObjs.stream().filter(ds -> !ds.getBoolean("eafc_need_auth")).collect(Collectors.toList());
		List<DynamicObject> needAuthInterfaceObjs = interfaceObjs.stream().filter(ds -> ds.getBoolean("eafc_need_auth")).collect(Collectors.toList());
		DynamicObject noNeedAuthInterfaceObj = CollectionUtils.isNotEmpty(noNeedAuthInterfaceObjs) ? noNeedAuthInterfaceObjs.get(0) : null;
		DynamicObject needAuthInterfaceObj = CollectionUtils.isNotEmpty(needAuthInterfaceObjs) ? needAuthInterfaceObjs.get(0): null;

		// Key selection: the no-auth interface's id when one exists and there is either no
		// auth-needing interface or this is the second step; otherwise the auth-needing
		// interface's id. Locking per key means concurrent callers wait for the first fetch and
		// then read its cached token.
		String redisKey = "eafc:" + tenantId + ":im:token:" + (null != noNeedAuthInterfaceObj && (null == needAuthInterfaceObj || isSecondAuth) ? noNeedAuthInterfaceObj.get("id") : Objects.requireNonNull(needAuthInterfaceObj).get("id"));
		DLock dLock = DLock.create(redisKey);
		try {
			dLock.lock();

			String token = CACHE.get(redisKey);
			if (!StringUtil.isEmpty(token)) {
				return token;
			}

			JSONObject defaultParams = new JSONObject();
			defaultParams.put("tenantId", tenantId);
			defaultParams.put("rootPath", requestPath);
			String result;

			// Two-step auth: with both kinds configured, the auth-needing interface is called
			// first. Because its type is AUTH, callInterface calls getToken again with
			// isSecondAuth true, which takes this first branch under the other key, so the nested
			// call never waits on the lock already held.
			if (null != noNeedAuthInterfaceObj && (null == needAuthInterfaceObj || isSecondAuth)) {
				result = callInterface(noNeedAuthInterfaceObj, interfaceJson, defaultParams);
			} else if (null != noNeedAuthInterfaceObj && null != needAuthInterfaceObj) {
				result = callInterface(needAuthInterfaceObj, interfaceJson, defaultParams);
			} else {
				LOGGER.info("授权接口配置错误");
				return null;
			}

			// The token is read from top-level "accessToken" and, when that is empty, from
			// "data.accessToken".
			JSONObject tokenResultJson = JSONObject.parseObject(result);
			token = tokenResultJson.getString("accessToken");
			// 获取为空时根据参数"data.accessToken" 获取token
			if (StringUtil.isEmpty(token) && null != tokenResultJson.getJSONObject("data")) {
				token = tokenResultJson.getJSONObject("data").getString("accessToken");
			}
			if (!StringUtil.isEmpty(token)) {
				// Cached with a lifetime 60 less than the returned expiresTime; for example 7200
				// is stored as 7140, and a missing or zero value uses 3600.
				int expiresTime = tokenResultJson.getIntValue("expiresTime");
				if (expiresTime == 0) {
					expiresTime = 3600;
				} else {
					expiresTime = expiresTime - 60;
				}
				CACHE.put(redisKey, token, expiresTime);
			} else {
				LOGGER.info("获取token失败");
				return null;
			}
			return token;
		} finally {
			// Unlocked in finally, so early returns and exceptions release the lock too.
			dLock.unlock();
		}
	}

	/**
	 * 获取应归数量
	 * @return
	 */
	private Integer getCount(JSONObject interfaceJson) {
		// -1 marks an unknown count, and the private execute then falls back to totalElements or
		// the collected total.
		if (!interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.COUNT.getVal())) {
			LOGGER.info("未配置应归总数接口");
			return -1;
		}
		DynamicObject interfaceObj = ((List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.COUNT.getVal())).get(0);

		String result = callInterface(interfaceObj, interfaceJson, getCommonParams(interfaceJson));
		JSONObject resultJson = JSONObject.parseObject(result);

		// The count is read from "data", after any key renaming in callInterface.
		return resultJson.getInteger("data");
	}

	/**
	 * 获取数据
	 * @return
	 */
	private JSONObject getInfo(Integer currentPage, JSONObject interfaceJson) {
		// Common org, period, content, book and auth fields plus paging; "ids" carries the content
		// parameter, which limits a reExecute project to its listed bills.
		JSONObject defaultParams = getCommonParams(interfaceJson);
		defaultParams.put("currentPage", currentPage);
		defaultParams.put("pageSize", interfaceJson.getIntValue("pageSize"));
		defaultParams.put("ids", interfaceJson.getString("contentParam"));
		DynamicObject interfaceObj = ((List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.LIST.getVal())).get(0);
		String result = callInterface(interfaceObj, interfaceJson, defaultParams);
		return JSONObject.parseObject(result);
	}

	/**
	 * 推送归档状态
	 */
	public JSONObject pushStatus(JSONObject interfaceJson, JSONObject requestParam) {
		// The caller's requestParam becomes the request body, because callInterface swaps in that
		// object for PUSHSTATUS interfaces. A PUSHSTATUS data source must be present in
		// interfaceJson.
		JSONObject defaultParams = new JSONObject();
		defaultParams.put("tenantId", interfaceJson.get("tenantId"));
		defaultParams.put("rootPath", interfaceJson.get("requestPath"));
		defaultParams.put("requestParam", requestParam);
		DynamicObject interfaceObj = ((List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.PUSHSTATUS.getVal())).get(0);
		String result = callInterface(interfaceObj, interfaceJson, defaultParams);
		return JSONObject.parseObject(result);
	}

	/**
	 * 下载文件
	 * @param fileName 文件名
	 * @return
	 */
	public File downLoad(String fileName, Integer isMainFile, JSONObject interfaceJson) throws Exception {
		// Fetches one file through the configured download interface, identified by file name and
		// main-file flag, and returns the temp file written by the private downloadFile.
		JSONObject defaultParams = getCommonParams(interfaceJson);
		defaultParams.put("fileName", fileName);
		defaultParams.put("isMainFile", isMainFile);
		DynamicObject interfaceObj = ((List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.DOWNLOAD.getVal())).get(0);
		return downloadFile(interfaceObj, interfaceJson, defaultParams);
	}

	private JSONObject getCommonParams(JSONObject interfaceJson) {
		// Keys here are the names that getParams looks up through each configured parameter's
		// eafc_req_param_name; bookNo is added only when a book type is set.
		JSONObject defaultParams = new JSONObject();
		defaultParams.put("organizationNo", interfaceJson.get("orgNo"));
		defaultParams.put("period", interfaceJson.get("period"));
		defaultParams.put("doctype", interfaceJson.get("contentNo"));
		defaultParams.put("rootPath", interfaceJson.get("requestPath"));
		defaultParams.put("tenantId", interfaceJson.get("tenantId"));
		if (null != interfaceJson.get("bookType")) {
			defaultParams.put("bookNo", ((DynamicObject) interfaceJson.get("bookType")).get("number"));
		}
		return defaultParams;
	}
	/**
	 * 调用接口
	 * @param interfaceObj
	 * @param interfaceJson
	 * @param defaultParams
	 * @return
	 */
	private String callInterface(DynamicObject interfaceObj, JSONObject interfaceJson, JSONObject defaultParams) {
		// Sends one configured request and returns its JSON text, renamed by the output mapping.
		// Request failures do not throw: they are recorded in the request log, and the method
		// carries on with a null result.
		String url = interfaceObj.get("eafc_request_url").toString();
		Object requestType = interfaceObj.get("eafc_request_type");
		String requestTypeName = EnumUtils.getEnumValue(Integer.parseInt(requestType + ""), IntegrateEnum.RequestTypeEnum.class);
		Object interfaceName = interfaceObj.get("name");
		Object interfaceType = interfaceObj.get("eafc_interface_type");
		boolean needAuth = interfaceObj.getBoolean("eafc_need_auth");

		// When the interface needs auth, the token is offered to parameter mapping as
		// "accessToken", and it is also appended to a URL ending in "="; for example
		// "/list?token=" becomes "/list?token=abc".
		if (needAuth) {
			String token = getToken(defaultParams.getString("tenantId"), defaultParams.getString("rootPath"),
					interfaceJson, interfaceObj.getDynamicObject("eafc_im_dstype").getInt("number") == IntegrateEnum.InterfaceTypeEnum.AUTH.getVal());
			defaultParams.put("accessToken", token);
			if (url.endsWith("=")) {
				url += token;
			}
		}

		String rootPath = defaultParams.getString("rootPath");

		// The HTTP branch posts to rootPath plus the configured URL; the SOAP branch below passes
		// the configured URL as it stands.
		String realPath = rootPath + url;
		LOGGER.info("接口信息: 接口名称:{}, 是否需要授权:{}, 请求方式:{}, 请求路径:{}", interfaceName, needAuth, requestTypeName, realPath);
		//获取参数
		JSONObject params = getParams(defaultParams, interfaceObj);
		//推送状态接口直接使用传入的请求参数
		if (IntegrateEnum.InterfaceTypeEnum.PUSHSTATUS.getVal() == interfaceObj.getDynamicObject("eafc_im_dstype").getInt("number")) {
			// For push-status interfaces the mapped parameters are discarded and the caller's
			// request object is sent as is.
			params = defaultParams.getJSONObject("requestParam");
		}
		// Headers come from the interface's header entries; two entries with the same name make
		// Collectors.toMap throw.
		Map<String, String> headerMap = interfaceObj.getDynamicObjectCollection("fpy_entryentity_header").stream().collect(
				Collectors.toMap(entry -> entry.getString("fpy_req_header_name"), entry ->
						entry.getString("fpy_req_header_value")));
		LOGGER.info("获取数据请求参数:{},请求头:{}", params.toJSONString(), headerMap);
		String resultStr = null;
		String failInfo = null;
		StopWatch watch = new StopWatch();
		try {
			watch.start();
			//根据接口类型（http/webservice）请求接口，获取结果
			if ("1".equals(interfaceType)) {
				// Interface type "1" posts the parameters as a JSON body. Any other type wraps
				// them in a SOAP envelope and takes Envelope.Body of the reply as the result text.
				resultStr = HttpClientUtil.doPostException(realPath, params.toJSONString(), headerMap, "utf-8");
			} else {
				String method = interfaceObj.get("eafc_ws_method") + "";
				String soapXml = XmlUtils.getSoapXml(params,interfaceObj.get("eafc_soap_type") + "", interfaceObj.get("eafc_ws_namespace") + "", interfaceObj.get("eafc_ws_method") + "");
				String result = HttpClientUtil.doPostSoap(url, soapXml, params.get("soapType").toString(), StringUtil.isNotEmpty(params.get("soapAction")) ? params.get("soapAction").toString() : (params.get("namespace") + method), method, headerMap);
				if (null != result) {
					JSONObject jsonObject = XmltoJson.xml2Json(result);
					resultStr = (String) jsonObject.getJSONObject("Envelope").get("Body");
				}
			}
		} catch (Exception e) {
			// Only the message is kept; the finally block writes the request log with timing on
			// both paths.
			failInfo = e.getMessage();
		} finally{
			watch.stop();
			saveRequestLog(interfaceJson, interfaceName.toString(), realPath, params.toJSONString(), resultStr, failInfo, watch.getTime());
		}

		//根据释义字段 转换结果
		DynamicObjectCollection entryentityOut = interfaceObj.getDynamicObjectCollection("eafc_entryentity_out");
		// Response renaming uses this interface's own output entries first and falls back to the
		// content's keyMap from interfaceJson when it has none.
		Map<String, String> keyMap = entryentityOut.stream().filter(entry -> StringUtil.isNotBlank(entry.getString("eafc_res_ds_param_name"))).collect(Collectors.toMap(entry -> entry.getString("eafc_res_ds_param_name"), entry -> entry.getString("eafc_res_param_name")));
		if (keyMap.isEmpty()) {
			keyMap.putAll((Map<String, String>)interfaceJson.get("keyMap"));
		}
		if (!keyMap.isEmpty()) {
			// Renaming is recursive. For example, the mapping {"rows":"data"} turns {"rows":[...]}
			// into {"data":[...]}, which is the key getInfo's caller reads.
			resultStr = JSON.toJSONString(changeJsonObj(JSON.parseObject(resultStr), keyMap));
			return resultStr;
		}
		return resultStr;
	}

	/**
	 * 下载文件
	 */
	private File downloadFile(DynamicObject interfaceObj, JSONObject interfaceJson, JSONObject defaultParams) throws Exception {

		// Same request setup as callInterface, but the body is written to a temp file, which is
		// returned, instead of being parsed.
		String url = interfaceObj.get("eafc_request_url").toString();
		Object requestType = interfaceObj.get("eafc_request_type");
		String requestTypeName = EnumUtils.getEnumValue(Integer.parseInt(requestType + ""), IntegrateEnum.RequestTypeEnum.class);
		Object interfaceName = interfaceObj.get("name");
		Object interfaceType = interfaceObj.get("eafc_interface_type");
		boolean needAuth = interfaceObj.getBoolean("eafc_need_auth");
		// Contents flagged for encryption have a Base64-encoded body, which is decoded before
		// being written to the file.
		boolean encryption = ((DynamicObject) interfaceJson.get("content")).getBoolean("fpy_encryption");

		if (needAuth) {
			String token = getToken(defaultParams.getString("tenantId"), defaultParams.getString("rootPath"),
					interfaceJson, false);
			defaultParams.put("accessToken", token);
			if (url.endsWith("=")) {
				url += token;
			}
		}
		String rootPath = defaultParams.getString("rootPath");

		String realPath = rootPath + url;
		LOGGER.info("接口信息: 接口名称:{}, 是否需要授权:{}, 请求方式:{}, 请求路径:{}", interfaceName, needAuth, requestTypeName, realPath);

		//获取参数
		JSONObject params = getParams(defaultParams, interfaceObj);

		Map<String, String> headerMap = interfaceObj.getDynamicObjectCollection("fpy_entryentity_header").stream().collect(
				Collectors.toMap(entry -> entry.getString("fpy_req_header_name"), entry ->
						entry.getString("fpy_req_header_value")));

		LOGGER.info("获取数据请求参数:{},请求头:{}", params.toJSONString(), headerMap);
		InputStream in = null;
		String pre = StringUtil.substringAfterLast(defaultParams.getString("fileName"), ".");
		// The temp file takes its extension from the requested file name; it is created before the
		// request, so a failure must delete it.
		File tempFile = File.createTempFile("temp", "." + pre);

		String failInfo = null;
		StopWatch watch = new StopWatch();
		watch.start();
		//执行请求操作
		try {
			if ("1".equals(interfaceType)) {
				// A null response leaves the temp file empty, and that empty file is still
				// returned.
				try ( CloseableHttpResponse httpResponse = HttpClientUtil.doPostInputException(realPath, params.toJSONString(), headerMap)) {
					if (null != httpResponse) {
						if (!encryption) {
							in = httpResponse.getEntity().getContent();
							FileUtils.copyInputStreamToFile(in, tempFile);
						} else {
							byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
							byte[] decodedBytes = Base64.decodeBase64(bytes);
							FileUtils.writeByteArrayToFile(tempFile, decodedBytes);
						}
					}
				}
			} else {
				String method = interfaceObj.get("eafc_ws_method") + "";
				String soapXml = XmlUtils.getSoapXml(params,interfaceObj.get("eafc_soap_type") + "", interfaceObj.get("eafc_ws_namespace") + "", interfaceObj.get("eafc_ws_method") + "");
				String result = HttpClientUtil.doPostSoap(url, soapXml, params.get("soapType").toString(), StringUtil.isNotEmpty(params.get("soapAction")) ? params.get("soapAction").toString() : (params.get("namespace") + method), method, headerMap);
				if (null != result) {
					JSONObject jsonObject = XmltoJson.xml2Json(result);
					// A SOAP reply's Body is treated as Base64 text and decoded into the file.
					if (StringUtil.isNotEmpty(jsonObject.getJSONObject("Envelope").get("Body"))) {
						try {
							byte[] buffer = Base64.decodeBase64(jsonObject.getJSONObject("Envelope").get("Body") + "");
							in = new ByteArrayInputStream(buffer);
							FileUtils.copyInputStreamToFile(in, tempFile);
						} catch (Exception e) {
							throw e;
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("文件下载接口调用异常, exp :{}", e);
			failInfo = e.getMessage();
			// On failure the temp file is removed before rethrowing, so callers never receive a
			// partial file.
			FileUtils.deleteQuietly(tempFile);
			throw e;
		} finally {
			watch.stop();
			// The result column of the request log records the file size in bytes as text; after a
			// failed call the deleted file reports 0.
			saveRequestLog(interfaceJson, interfaceName.toString(), realPath, params.toJSONString(),
					tempFile.length() + "", failInfo, watch.getTime());
			if (null != in) {
				in.close();
			}

		}

		return tempFile;
	}

	/**
	 * 配置的参数封装成json对象，参数值取自默认参数或配置的默认值，返回封装后的请求参数
	 * @param defaultParams
	 * @param interfaceObj
	 * @return
	 */
	private JSONObject getParams(JSONObject defaultParams, DynamicObject interfaceObj) {
		// Builds the request body from the interface's input entries; with no entries the body is
		// an empty object.
		JSONObject params = new JSONObject();
		DynamicObjectCollection fparamArrObj = interfaceObj.getDynamicObjectCollection("eafc_entryentity_in");
		if (CollectionUtils.isNotEmpty(fparamArrObj)) {
			// Body key is the data-source parameter name, or the internal name when that is blank.
			// The value is defaultParams[internal name], falling back to the configured default.
			// For example, an entry with internal name "period" and data-source name "fiscalMonth"
			// gives {"fiscalMonth": <period>}.
			Map<String, Object> paramMap = fparamArrObj.stream().collect(
					Collectors.toMap(param ->
									StringUtil.defaultIfBlank(param.getString("eafc_req_ds_param_name"), param.getString("eafc_req_param_name")),
							param -> {
								// Types "int" and "2" are sent as integers; every other type is
								// sent as a string.
								if ("int".equals(param.getString("eafc_req_param_type")) || "2".equals(param.getString("eafc_req_param_type"))) {
									return (int) ObjectUtil.defaultIfNull(defaultParams.getInteger(param.getString("eafc_req_param_name")), param.getInt("eafc_default_value"));
								} else {
									return StringUtil.defaultIfBlank(defaultParams.getString(param.getString("eafc_req_param_name")), param.getString("eafc_default_value"));
								}
							}));
			// Round-trips through JSON text to turn the map into a JSONObject.
			params = JSON.parseObject(JSON.toJSONString(paramMap));
		}
		return params;
	}

	/**
	 * 转换请求结果
	 * @param jsonObj
	 * @param keyMap
	 * @return
	 */
	private JSONObject changeJsonObj(JSONObject jsonObj, Map<String, String> keyMap) {
		// Copies the object with keys renamed through keyMap; keys not in the map keep their
		// names. Nested objects and arrays are handled recursively, and a null input yields an
		// empty object.
		JSONObject resJson = new JSONObject();
		if (null != jsonObj) {
			Set<String> keySet = jsonObj.keySet();
			for (String key : keySet) {
				String resKey = keyMap.get(key) == null ? key : keyMap.get(key);
				if (jsonObj.get(key) instanceof JSONObject) {
					JSONObject jsonobj1 = jsonObj.getJSONObject(key);
					resJson.put(resKey, changeJsonObj(jsonobj1, keyMap));
				} else if (jsonObj.get(key) instanceof JSONArray) {
					JSONArray jsonArr = jsonObj.getJSONArray(key);
					resJson.put(resKey, changeJsonArr(jsonArr, keyMap));
				} else {
					resJson.put(resKey, jsonObj.get(key));
				}
			}
		}
		return resJson;
	}

	/**
	 * 转换请求结果-处理数组
	 * @param jsonArr
	 * @param keyMap
	 * @return
	 */
	private JSONArray changeJsonArr(JSONArray jsonArr, Map<String, String> keyMap) {
		// Each array element is read as a JSON object and renamed with the same keyMap.
		JSONArray resJson = new JSONArray();
		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject jsonObj = jsonArr.getJSONObject(i);
			resJson.add(changeJsonObj(jsonObj, keyMap));
		}
		return resJson;
	}

	/**
	 * 保存项目执行日志，默认为执行中、进度为0、应归档数为0、完成数为0、失败数为0
	 * @param interfaceJson
	 * @return  返回项目执行日志id
	 */
	private Object saveProjectExecLog(JSONObject interfaceJson) {

		// Saved with status "4" and zero counts. Returns the new id, and throws when the save fails.
		DynamicObject execLog = BusinessDataServiceHelper.newDynamicObject("eafc_im_project_exec_log");
		// Display names are copied onto the log so it stays readable without following references;
		// the references below link it to org, book type, content and project.
		execLog.set("eafc_category_name", interfaceJson.getString("categoryName"));
		execLog.set("eafc_project_name", interfaceJson.getString("projectName"));
		execLog.set("eafc_content_name", interfaceJson.getString("contentName"));
		execLog.set("eafc_period", interfaceJson.getString("period"));
		execLog.set("eafc_exec_progress", "0%");
		execLog.set("eafc_total_count", 0);
		execLog.set("eafc_sucess_count", 0);
		execLog.set("eafc_fail_count", 0);
		// The archivist is the user id string captured in execute(Object), stored as a long
		// creator id.
		execLog.set("creator", interfaceJson.getLong("archivist"));
		execLog.set("createtime", new Date());
		execLog.set("modifytime", new Date());
		execLog.set("eafc_arcorg", interfaceJson.get("org"));
		execLog.set("eafc_book_type", interfaceJson.get("bookType"));
		execLog.set("eafc_batch_num", interfaceJson.get("batchNum"));
		execLog.set("eafc_content", interfaceJson.get("content"));
		execLog.set("eafc_project", interfaceJson.get("project"));
		execLog.set("eafc_exec_status", "4"); //执行中

		try {
			OperationResult result = SaveServiceHelper.saveOperate("eafc_im_project_exec_log", new DynamicObject[] {execLog}, OperateOption.create());
			// Validation or save errors are joined with commas into one exception, which
			// execute(Object) turns into a failure result.
			if (!result.isSuccess()) {
				String errMsg = StringUtil.join(result.getAllErrorOrValidateInfo().stream().map(item -> item.getMessage()).collect(Collectors.toList()), ",");
				throw new KDBizException(errMsg);
			}
			return result.getSuccessPkIds().get(0);
		} catch (Exception e) {
			LOGGER.error("保存方案执行日志失败", e);
			throw new KDBizException("保存方案执行日志失败:" + e.getMessage());
		}
	}

	/**
	 * Looks up the log saved by saveProjectExecLog using batch number, content id and period; that
	 * combination is unique because each org and period pair gets its own batch number.
	 */
	private Object getProjectExecLog(JSONObject interfaceJson) {
		QFilter qFilter = new QFilter("eafc_batch_num", "=", interfaceJson.getString("batchNum"))
				.and("eafc_content", "=", ((DynamicObject) interfaceJson.get("content")).get("id"))
				.and("eafc_period", "=", interfaceJson.getString("period"));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_im_project_exec_log", "id", qFilter.toArray());
		return dynamicObject.get("id");
	}

	/**
	 * 修改方案执行日志
	 * @param logId
	 * @param progress
	 * @param totalCount
	 * @param successCount
	 * @param failCount
	 */
	private void updateProjectExecLog(Object logId, String progress, int totalCount,
									  int successCount, int failCount) {
		// A new object with an existing id passed to update writes these fields onto the existing
		// log row.
		DynamicObject execLog = BusinessDataServiceHelper.newDynamicObject("eafc_im_project_exec_log");
		execLog.set("id", logId);
		execLog.set("eafc_total_count", totalCount);
		execLog.set("eafc_sucess_count", successCount);
		execLog.set("eafc_fail_count", failCount);
		// Below 100% the log gets status "3"; at exactly "100%" it becomes "0" when there are no
		// failures and "1" otherwise.
		execLog.set("eafc_exec_status", "3"); // 执行中
		execLog.set("eafc_exec_progress", progress);
		if (StringUtil.equals(progress, "100%")) {
			// 更改执行日志状态为”成功“或”失败“
			execLog.set("eafc_exec_status", failCount == 0 ? "0" : "1");
		}
		execLog.set("modifytime", new Date());
		SaveServiceHelper.update(new DynamicObject[] {execLog});
	}

	/**
	 * Saves one sub-log per record of the page, keyed by the record's "id" as bill id, with the
	 * page's XML file name. Status "0" is the value executeDelete selects for reverse archiving,
	 * and a save failure ends the page through the caller's catch.
	 */
	private void saveProjectExecSubLog(JSONObject interfaceJson, JSONArray dataArray, String fileName) {
		try {
			SaveServiceHelper.save(dataArray.stream().map(data -> {
				JSONObject dataJson = (JSONObject) data;
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_im_proj_exec_sub_log");
				dynamicObject.set("eafc_pro_logid", interfaceJson.get("logId"));
				dynamicObject.set("eafc_project", interfaceJson.get("project"));
				dynamicObject.set("eafc_content", interfaceJson.get("content"));
				dynamicObject.set("eafc_arcorg", interfaceJson.get("org"));
				dynamicObject.set("eafc_book_type", interfaceJson.get("bookType"));
				dynamicObject.set("eafc_period", interfaceJson.get("period"));
				dynamicObject.set("eafc_billid", dataJson.get("id"));
				String jsonString = dataJson.toJSONString();
				// The display field holds at most 100 characters plus "..."; the tag field keeps
				// the full JSON.
				dynamicObject.set("eafc_data_json", jsonString.length() <= 100 ? jsonString: (jsonString.substring(0, 100) + "..."));
				dynamicObject.set("eafc_data_json_tag", jsonString);
				dynamicObject.set("eafc_file_name", fileName);
				dynamicObject.set("eafc_status", "0"); //默认为未验证
				Date now = new Date();
				dynamicObject.set("createtime", now);
				dynamicObject.set("modifytime", now);
				return dynamicObject;
			}).collect(Collectors.toList()).toArray(new DynamicObject[0]));
		} catch (Exception e) {
			LOGGER.error("保存方案明细日志失败", e);
			throw new KDBizException("保存方案明细日志失败:" + e.getMessage());
		}
	}

	/**
	 * Writes one request log per interface call, including failed ones. A failure to save it is
	 * only logged, so logging never interrupts the call it describes.
	 */
	private void saveRequestLog(JSONObject interfaceJson, String dsName, String requestUrl,
								String param, String result, String failInfo, Long time) {

		DynamicObject requestLog = BusinessDataServiceHelper.newDynamicObject("eafc_im_ds_request_log");

		requestLog.set("eafc_project_name", interfaceJson.getString("projectName"));
		requestLog.set("eafc_system_name", interfaceJson.getString("systemName"));
		requestLog.set("eafc_ds_name", dsName);
		requestLog.set("eafc_request_url", requestUrl);
		// Parameters and result are cut to 100 characters plus "..." for display, with the full
		// text kept in the tag fields; a blank result leaves both result fields unset.
		requestLog.set("eafc_request_param", param.length() <= 100 ? param : (param.substring(0, 100) + "..."));
		requestLog.set("eafc_request_param_tag", param);
		if (StringUtil.isNotBlank(result)) {
			requestLog.set("eafc_request_result", result.length() <= 100 ? result : (result.substring(0, 100) + "..."));
			requestLog.set("eafc_request_result_tag", result);
		}
		// Status starts at 0 and becomes 1 with the failure text when failInfo is present.
		requestLog.set("eafc_request_status", 0);
		requestLog.set("eafc_batch_num", interfaceJson.get("batchNum"));
		requestLog.set("eafc_project", interfaceJson.get("project"));
		if (StringUtil.isNotBlank(failInfo)) {
			requestLog.set("eafc_request_status", 1);
			requestLog.set("eafc_fail_info", failInfo);
		}
		requestLog.set("eafc_request_time", time);
		// archivist is the user id string captured in execute(Object), parsed here as the creator
		// id.
		requestLog.set("creator", Long.valueOf(interfaceJson.getString("archivist")));
		requestLog.set("createtime", new Date());

		try {
			SaveServiceHelper.save(new DynamicObject[] {requestLog});
		} catch (Exception e) {
			LOGGER.error("保存请求日志失败", e);
		}
	}

	/**
	 * Copies the file-system record's connection settings into the FileSystem object that
	 * FileSystemFactory turns into a client.
	 */
	private FileSystem buildFileSystem(DynamicObject fs) {
		FileSystem fileSystem = new FileSystem();
		fileSystem.setType(fs.getString("eafc_fs_type"));
		fileSystem.setIp(fs.getString("eafc_fs_ip"));
		fileSystem.setPort(fs.getInt("eafc_fs_port"));
		fileSystem.setUser(fs.getString("eafc_fs_user"));
		fileSystem.setPassword(fs.getString("eafc_fs_pwd"));
		fileSystem.setBucket(fs.getString("eafc_fs_bucket"));
		fileSystem.setWorkDir(fs.getString("eafc_work_dir"));
		fileSystem.setNfsPath(fs.getString("eafc_nfs_path"));
		return fileSystem;
	}

	/**
	 * Page size is looked up by the key integrate_request_page_size_<businessType> first, then
	 * integrate_request_page_size, then 100. For example, business type X reads
	 * integrate_request_page_size_X. A non-numeric value makes Integer.valueOf throw.
	 */
	private int getPageSize(String eafcBusinesstype) {
		String pageSize = ConfigHelper.getValue("integrate_request_page_size_" + eafcBusinesstype);
		if (StringUtil.isNotBlank(pageSize)) {
			return Integer.valueOf(pageSize);
		} else {
			return Integer.valueOf(ConfigHelper.getValueIfEmpty("integrate_request_page_size", "100"));
		}
	}

	/**
	 * 更新方案最近执行时间
	 *
	 * @param projectId
	 */
	private void updateLastExecuteTime(Object projectId) {
		// Updates only the last execution time on the existing project row, identified by the
		// given id.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_im_project");
		dynamicObject.set("id", projectId);
		dynamicObject.set("eafc_lastexecutetime", new Date());
		SaveServiceHelper.update(dynamicObject);
	}
}
