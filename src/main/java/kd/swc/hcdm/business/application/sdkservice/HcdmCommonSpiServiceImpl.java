package kd.swc.hcdm.business.application.sdkservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntity;
import kd.sdk.swc.hcdm.common.dto.stdscm.StdScmItemEntityParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 定调薪公共服务实现
 */
public class HcdmCommonSpiServiceImpl implements IHcdmCommonSpiService {

    @Override
    public Map<String, StdScmItemEntity> matchStdScmItemEntity(List<StdScmItemEntityParam> params, String applyScope) {
        Map<String, StdScmItemEntity> result = new HashMap<>(params.size());
        if (params.isEmpty()) {
            return result;
        }
        Set<Long> stdScmVIds = params.stream().map(StdScmItemEntityParam::getStdScmVId).collect(Collectors.toSet());
        DynamicObject[] stdScms = new SWCDataServiceHelper("hcdm_stdscm").query(
                "id,entryentity.salarystandard,entryentity.standarditem,entryentity.salstructurent,entryentity.appscope",
                new QFilter[]{new QFilter("id", "in", stdScmVIds)});
        Map<Long, DynamicObject> stdScmMap = Arrays.stream(stdScms)
                .collect(Collectors.toMap(stdScm -> stdScm.getLong("id"), stdScm -> stdScm));
        for (StdScmItemEntityParam param : params) {
            DynamicObject stdScm = stdScmMap.get(param.getStdScmVId());
            if (stdScm == null) {
                continue;
            }
            for (DynamicObject entry : stdScm.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("standarditem.id") == param.getItemId()
                        && entry.getLong("salstructurent.id") == param.getSalaryStructureId()
                        && entry.getLong("salarystandard.id") != 0L
                        && containsScope(entry.getString("appscope"), applyScope)) {
                    result.put(param.getKey(), new StdScmItemEntity(entry.getLong("salarystandard.id")));
                    break;
                }
            }
        }
        return result;
    }

    private static boolean containsScope(String appScopes, String applyScope) {
        return appScopes != null && Arrays.asList(appScopes.split(",")).contains(applyScope);
    }
}
