/*
 * The start: a stand-in for the host platform's part in running operations, written for this
 * project. It reads a scenario file, stores its rows, runs its steps through the operation service
 * and prints per step the result and the stored rows of the step's entity, then the rows of each
 * entity named in "show".
 */
package kd.bos.service.runner;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.OperationServiceImpl;

public class ScenarioRunner {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ScenarioRunner <scenario.json>");
            System.exit(2);
        }
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])),
            StandardCharsets.UTF_8), Feature.OrderedField);
        PrintStream out = System.out;
        storeData(scenario.getJSONObject("data"));
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("== step " + (i + 1) + ": " + step.getString("entity") + " / " + step.getString("operation"));
            try {
                OperationResult result = invoke(step);
                out.println("success: " + result.isSuccess());
                out.println("success ids: " + result.getSuccessPkIds());
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    out.println("message [" + info.getPkValue() + "] " + info.getErrorLevel() + ": " + info.getMessage());
                }
                out.println("operation message: " + result.getMessage());
            } catch (KDBizException e) {
                out.println("success: false");
                out.println("exception: " + e.getMessage());
            }
            printRows(out, step.getString("entity"));
        }
        JSONArray show = scenario.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            printRows(out, show.getString(i));
        }
    }

    /** Stores the rows of a scenario's "data": entity number to a list of rows. */
    public static void storeData(JSONObject data) {
        if (data == null) {
            return;
        }
        for (String entity : data.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            JSONArray rows = data.getJSONArray(entity);
            List<DynamicObject> objects = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                objects.add(toObject(type, rows.getJSONObject(i)));
            }
            DB.save(objects.toArray(new DynamicObject[0]));
        }
    }

    /** Runs one step: its operation on the stored rows named by "ids", or on the new "rows". */
    public static OperationResult invoke(JSONObject step) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(step.getString("entity"));
        DynamicObject[] entities;
        if (step.containsKey("ids")) {
            entities = DB.load(type, step.getJSONArray("ids").toJavaList(Long.class));
        } else {
            JSONArray rows = step.getJSONArray("rows");
            entities = new DynamicObject[rows.size()];
            for (int i = 0; i < entities.length; i++) {
                entities[i] = toObject(type, rows.getJSONObject(i));
            }
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = step.getJSONObject("option");
        if (variables != null) {
            variables.forEach((key, value) -> option.setVariableValue(key, String.valueOf(value)));
        }
        return new OperationServiceImpl().localInvokeOperation(step.getString("operation"), entities, option);
    }

    private static DynamicObject toObject(MainEntityType type, JSONObject row) {
        DynamicObject object = new DynamicObject(type, row.getLong("id"));
        for (String key : row.keySet()) {
            IDataEntityProperty property = type.getProperties().get(key);
            if (property == null && !"id".equals(key)) {
                throw new IllegalArgumentException(type.getName() + " has no field " + key);
            }
            if (property != null) {
                object.set(key, toValue((DynamicProperty) property, row.get(key)));
            }
        }
        return object;
    }

    private static Object toValue(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getType()) {
            case "basedata":
                return DB.reference(((BasedataProp) property).getBaseEntityId(), ((Number) value).longValue());
            case "integer":
                return ((Number) value).intValue();
            case "long":
                return ((Number) value).longValue();
            case "decimal":
                return new BigDecimal(value.toString());
            case "boolean":
                return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
            case "date":
                try {
                    return new SimpleDateFormat(DATE_FORMAT).parse(value.toString());
                } catch (ParseException e) {
                    throw new IllegalArgumentException(property.getName() + ": not a date " + value, e);
                }
            default:
                return value.toString();
        }
    }

    private static void printRows(PrintStream out, String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        out.println("rows of " + entity + ":");
        for (DynamicObject object : DB.loadAll(type)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", object.getPkValue());
            for (IDataEntityProperty property : type.getProperties()) {
                Object value = object.get(property.getName());
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof Date) {
                    value = new SimpleDateFormat(DATE_FORMAT).format((Date) value);
                }
                row.put(property.getName(), value);
            }
            out.println("  " + JSON.toJSONString(row));
        }
    }
}
