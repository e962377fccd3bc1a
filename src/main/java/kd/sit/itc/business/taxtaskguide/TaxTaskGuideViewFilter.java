/*
 * Static helpers that rewrite list filters of tax-task guide views so that person and tax-file
 * conditions select rows belonging to one tax task. setPersonFilter swaps taxperson.id equal and
 * not-equal conditions for name and number conditions found through itc_taxdatabasic.
 * setSchemeFilter replaces the Id values of scheme conditions on person name or number with the
 * person ids found in the task. setTaxFileFilter maps tax-file boid values to the taxfile.id of
 * status C records in the task, and addOrgFilterForTaxFile appends an org restriction. Every
 * method changes the passed list or args in place.
 */
package kd.sit.itc.business.taxtaskguide;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxTaskGuideViewFilter {

	public static void setPersonFilter(List<QFilter> qFilters, Long taxTaskId) {

		List<Long> equalsPersonIds = new ArrayList<>(1);//=操作符人员id
		List<Long> notEqualsInPersonIds = new ArrayList<>(1);//!=，<>操作符人员id
		Set<Long> personId = Sets.newHashSetWithExpectedSize(1);//所有人员id
		for (QFilter qFilter : qFilters) {//过滤器
			if (null != qFilter && qFilter.getProperty().equals("taxperson.id")) {
				//人员属性
				String cp = qFilter.getCP();//操作符
				// Only Long values are collected. Conditions with other value types leave personId
				// empty, and the method then returns with no change.
				if ("=".equals(cp) && qFilter.getValue() instanceof Long) {
					equalsPersonIds.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
					personId.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
				}
				if (("!=".equals(cp) || "<>".equals(cp)) && qFilter.getValue() instanceof Long) {
					notEqualsInPersonIds.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
					personId.add(BaseDataConverter.convert(qFilter.getValue(), Long.class));
				}
			}
		}
		//如果人员为空，则使用原来的过滤器
		if (CollectionUtils.isEmpty(personId)) {
			return;
		}
		//根据任务指南id，查询任务指南下所有拥有相同人员的人员档案
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
		QFilter personIdFilter = new QFilter("taxperson.id", "in", personId);
		QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskId);
		// The first query finds the task's rows for those person ids, which yields their names and
		// numbers.
		DynamicObject[] basicDatas = serviceHelper.query("taxperson.id,taxperson.name,taxperson.number", new QFilter[]{personIdFilter, taxTaskFilter});
		//没有数据，方法结束
		if (ArrayUtils.isEmpty(basicDatas)) {
			return;
		}
		//将数据库的人名放入sql条件中，以后会进行二次过滤
		Set<String> names = Arrays.stream(basicDatas).map(obj -> BaseDataConverter.convert(obj.getString("taxperson.name"), String.class)).collect(Collectors.toSet());
		Set<String> numbers = Arrays.stream(basicDatas).map(obj -> BaseDataConverter.convert(obj.getString("taxperson.number"), String.class)).collect(Collectors.toSet());
		QFilter namesFilter = new QFilter("taxperson.name", "in", names);
		namesFilter.or("taxperson.number", "in", numbers);
		//根据人名或编号查询数据，以人名或编号产生id，对数据下的人进行二次过滤
		basicDatas = serviceHelper.query("taxperson.id,taxperson.name,taxperson.number", new QFilter[]{namesFilter});
		//没有数据，方法结束
		if (ArrayUtils.isEmpty(basicDatas)) {
			return;
		}

		// Rows are grouped by taxperson.id, so one person may supply several name and number
		// values.
		Map<Long, List<DynamicObject>> map = Arrays.stream(basicDatas).collect(Collectors.groupingBy(basicData -> basicData.getLong("taxperson.id")));
		//分别是=与!=,<>对应的name、number
		HashSet<String> equalsPersonName = Sets.newHashSetWithExpectedSize(basicDatas.length);
		HashSet<String> equalsPersonNumber = Sets.newHashSetWithExpectedSize(basicDatas.length);
		HashSet<String> notEqualsPersonName = Sets.newHashSetWithExpectedSize(basicDatas.length);
		HashSet<String> notEqualsPersonNumber = Sets.newHashSetWithExpectedSize(basicDatas.length);
		//基于map里产生
		for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
			Long key = entry.getKey();
			List<DynamicObject> value = entry.getValue();
			for (DynamicObject dy : value) {
				// Only groups whose id appears in the original conditions contribute, so rows of
				// other person ids found by name or number add nothing.
				if (equalsPersonIds.contains(key)) {
					equalsPersonName.add(dy.getString("taxperson.name"));
					equalsPersonNumber.add(dy.getString("taxperson.number"));
				}
				if (notEqualsInPersonIds.contains(key)) {
					notEqualsPersonName.add(dy.getString("taxperson.name"));
					notEqualsPersonNumber.add(dy.getString("taxperson.number"));
				}
			}
		}

		// Removal happens only after both queries returned rows; any early return above leaves the
		// original id conditions in place.
		Iterator<QFilter> iterator = qFilters.iterator();
		while (iterator.hasNext()) {
			QFilter filter = iterator.next();
			if (null != filter && filter.getProperty().equals("taxperson.id")) {
				// Every =, != and <> condition on taxperson.id is removed here, including ones
				// whose value was not a Long.
				if (("=".equals(filter.getCP()) || "!=".equals(filter.getCP()) || "<>".equals(filter.getCP()))) {
					iterator.remove();
				}
			}
		}

		//替换查询条件
		//以OR条件进行过滤
		if (!CollectionUtils.isEmpty(equalsPersonName)) {
			// For example, taxperson.id = 7, with name X and number N in the task, becomes name in
			// {X} OR number in {N}.
			QFilter personFilter = new QFilter("taxperson.name", "in", equalsPersonName);
			personFilter.or("taxperson.number", "in", equalsPersonNumber);
			qFilters.add(personFilter);
		}
		//以AND，NOT IN条件进行过滤
		if (!CollectionUtils.isEmpty(notEqualsPersonName)) {
			// Exclusion needs both parts: a row is kept only if its name and its number are both
			// outside the excluded sets.
			QFilter personFilter = new QFilter("taxperson.name", "not in", notEqualsPersonName);
			personFilter.and("taxperson.number", "not in", notEqualsPersonNumber);
			qFilters.add(personFilter);
		}
	}

	/**
	 * 将方案过滤中人员姓名、编号条件的Id替换为当前任务下对应的人员id
	 */
	public static void setSchemeFilter(FilterContainerSearchClickArgs args,Long taxTaskId) {

		Map<String, List<Map<String, List<Object>>>>  filterValues = args.getFilterValues();
		List<Map<String, List<Object>>> schemeFilters = filterValues.get("schemefilter");
		// Both a missing and an empty schemefilter leave args untouched.
		if (schemeFilters == null) {
			return;
		}

		//如果过滤条件为空，则使用原来的过滤器
		if (CollectionUtils.isEmpty(schemeFilters)) {
			return;
		}
		//schemeFilters包含多个Map，每个Map里装了对其中一个条件的设置
		for(int i=schemeFilters.size()-1;i>=0;i--) {
			Map<String, List<Object>> schemeFilter=schemeFilters.get(i);
			//如果当前的过滤器为人员姓名或编号查询
			if (schemeFilter.containsKey("Id")&&("taxperson.name".equals(schemeFilter.get("FieldName").get(0))||"taxperson.number".equals(schemeFilter.get("FieldName").get(0)))) {
				Set<Object> ids=addPersonFilter(schemeFilter,taxTaskId);
				//如果有改变过过滤器
				if(!CollectionUtils.isEmpty(ids)) {
					// A null or empty lookup keeps the original Id list; otherwise it is replaced
					// by the person ids found.
					schemeFilter.put("Id", Lists.newArrayList(ids));
				}
			}
		}
	}
	//按人员姓名或编号，查询当前taxtaskid下对应的人员档案，返回其人员id
	//若映射不成功,返回null
	private static Set<Object> addPersonFilter(Map<String, List<Object>> schemeFilter, Long taxTaskId) {
		List<Object> fieldNames=schemeFilter.get("FieldName");
		List<Object> values=schemeFilter.get("Value");
		// With no Value entries there is nothing to map, so null tells the caller to keep the
		// entry.
		if(CollectionUtils.isEmpty(values)) {
			return null;
		}

		//根据姓名或编号生成filter，两个条件都需要按照任务指南id过滤
		String fieldName = (String) fieldNames.get(0);
		// The raw values are matched with in against the same field the scheme condition uses,
		// restricted to this task's rows.
		QFilter filter = new QFilter(fieldName, "in", values.toArray());
		QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskId);
		
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
		DynamicObject[] basicDatas = serviceHelper.query("taxperson.id", new QFilter[]{filter, taxTaskFilter});
		if (ArrayUtils.isEmpty(basicDatas)) {
			return null;
		}
		
		// Ids are converted to String, and the Set collapses people found through several values.
		return Arrays.stream(basicDatas)
				.map(obj -> BaseDataConverter.convert(obj.getLong("taxperson.id"), String.class))
				.collect(Collectors.toSet());
	}
	
	
	public static void setTaxFileFilter(List<QFilter> qFilters, String entityName,long taxTaskId) {

		Set<Long> taxFileIds = Sets.newHashSetWithExpectedSize(4);
		for (QFilter filter : qFilters) {
			if (null != filter && filter.getProperty().equals("taxfile.id")) {
				String cp = filter.getCP();
				// Single values count only when they are Long; for in and not in, only List values
				// are collected. Matching is case-sensitive apart from the two spellings of IN.
				if (("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp)) && filter.getValue() instanceof Long) {
					taxFileIds.add(BaseDataConverter.convert(filter.getValue(), Long.class));
				}
				if (("IN".equals(cp) || "in".equals(cp) || "not in".equals(cp)) && filter.getValue() instanceof List) {
					taxFileIds.addAll((Collection) BaseDataConverter.convert(filter.getValue(), List.class));
				}
			}
		}
		if (CollectionUtils.isEmpty(taxFileIds)) {
			return;
		}
		//根据任务id，查询个税档案boid对应的数据
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
		// The collected values are treated as tax-file boid values and matched within this task,
		// for status C records only.
		QFilter taxFileBoidFilter = new QFilter("taxfile.boid", "in", taxFileIds);
		QFilter taxTaskFilter = new QFilter("taxtask.id", "=", taxTaskId);
		QFilter statusFilter = new QFilter("status", "=", "C");
		
 
		DynamicObject[] taxDataBasicDys = serviceHelper.query("id,taxfile.id,taxfile.boid", new QFilter[]{taxFileBoidFilter, taxTaskFilter, statusFilter});
		//没有数据，方法结束
		if (ArrayUtils.isEmpty(taxDataBasicDys)) {
			return;
		}

		// One boid can map to several records, so values are grouped into lists.
		Map<Long, List<DynamicObject>> taxDataBasicMap = Arrays.stream(taxDataBasicDys).collect(Collectors.groupingBy(taxDataBasicDy -> taxDataBasicDy.getLong("taxfile.boid")));

		ListIterator<QFilter> iterator = qFilters.listIterator();
		//个税档案是不能进行"taxfile.id"过滤的，这样过滤的值是个税档案的boid
		while (iterator.hasNext()) {
			QFilter filter = iterator.next();
			if (null != filter && filter.getProperty().equals("taxfile.id")) {
				String cp = filter.getCP();
				if (("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))){
					Long taxFileBoId = BaseDataConverter.convert(filter.getValue(), Long.class);
					List<DynamicObject> list = taxDataBasicMap.get(taxFileBoId);
					// When no record matches, the condition keeps its original value.
					if(CollectionUtils.isEmpty(list)) {//如果搜索不到，就空集合，不对filter做处理，filter本身无结果
						continue;
					}
					List<Long> tempVIds = list.stream().map(dy -> dy.getLong("taxfile.id")).collect(Collectors.toList());
					// One version id takes the boid's place; several turn the condition into in or
					// not in over all of them.
					if(tempVIds.size()==1) {
						filter.__setValue(tempVIds.get(0));
					} else {
						iterator.set(new QFilter(filter.getProperty(), "=".equals(cp) ? "in" : "not in", tempVIds));
					}
				}
				// Each boid in the list is replaced by all its version ids, and boids with no
				// match are dropped. For example, [b1, b2] with b1 matching v1 and v2 and b2
				// matching nothing becomes [v1, v2].
				if (("IN".equals(cp) || "in".equals(cp) || "not in".equals(cp)) && filter.getValue() instanceof List) {
					List<Long> taxFileBoIds = BaseDataConverter.convert(filter.getValue(), List.class);
					List<Long> taxFileVIds = Lists.newArrayListWithExpectedSize(4);
					for(Object taxFileBoId:taxFileBoIds) {
						List<DynamicObject> list = taxDataBasicMap.get(taxFileBoId);
						if(CollectionUtils.isEmpty(list)) {
							continue;
						}
						List<Long> tempVIds = list.stream().map(dy -> dy.getLong("taxfile.id")).collect(Collectors.toList());
						taxFileVIds.addAll(tempVIds);
					}
					filter.__setValue(taxFileVIds);
				}
			}
		}
	}
	
	public static void addOrgFilterForTaxFile(List<QFilter> originalFilters) {
		// Permitted orgs are looked up for itc_taxfile using the literal first argument as it
		// stands.
		HasPermOrgResult permOrgResult = SITPermissionServiceHelper
				.getPermOrgs("17/+CT1QBPNP", "itc_taxfile");
		// With all-org permission nothing is added; otherwise the list is limited to org in the
		// permitted org ids.
		if(!permOrgResult.hasAllOrgPerm()) {
			List<Long> hasPermOrgs=permOrgResult.getHasPermOrgs();
			QFilter orgFilter = new QFilter("org", "in", hasPermOrgs);
			originalFilters.add(orgFilter);
		}
	}

}
