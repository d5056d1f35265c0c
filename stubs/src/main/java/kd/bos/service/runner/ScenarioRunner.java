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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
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
                if (result.getBillCount() > 0) {
                    out.println("bill count: " + result.getBillCount());
                }
            } catch (RuntimeException e) {
                out.println("success: false");
                out.println("exception: " + (e instanceof KDBizException ? e.getMessage() : e.toString()));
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

    /** A row of the type from its JSON: entries as lists of row objects, multi-basedata as lists of ids. */
    private static DynamicObject toObject(DynamicObjectType type, JSONObject row) {
        DynamicObject object = new DynamicObject(type);
        object.set("id", row.getLong("id"));
        for (String key : row.keySet()) {
            if (type.getProperties().get(key) == null && !"id".equals(key)) {
                throw new IllegalArgumentException(type.getName() + " has no field " + key);
            }
        }
        // references last: an item class field needs its type field's value first
        for (boolean references : new boolean[] {false, true}) {
            for (IDataEntityProperty property : type.getProperties()) {
                Object value = row.get(property.getName());
                if (row.containsKey(property.getName()) && property instanceof BasedataProp == references) {
                    setValue(object, (DynamicProperty) property, value);
                }
            }
        }
        return object;
    }

    private static void setValue(DynamicObject object, DynamicProperty property, Object value) {
        if (value == null) {
            object.set(property.getName(), null);
            return;
        }
        switch (property.getType()) {
            case "basedata":
            case "itemclass":
                object.set(property.getName(), value instanceof Number ? (Object) ((Number) value).longValue() : value);
                return;
            case "entry":
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (Object entryRow : (JSONArray) value) {
                    rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) entryRow));
                }
                return;
            case "mulbasedata":
                DynamicObjectCollection items = object.getDynamicObjectCollection(property.getName());
                for (Object id : (JSONArray) value) {
                    DynamicObject item = new DynamicObject(items.getDynamicObjectType());
                    item.set("fbasedataid", ((Number) id).longValue());
                    items.add(item);
                }
                return;
            case "integer":
                object.set(property.getName(), ((Number) value).intValue());
                return;
            case "long":
                object.set(property.getName(), ((Number) value).longValue());
                return;
            case "decimal":
                object.set(property.getName(), new BigDecimal(value.toString()));
                return;
            case "boolean":
                object.set(property.getName(), Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value));
                return;
            case "date":
                try {
                    object.set(property.getName(), new SimpleDateFormat(DATE_FORMAT).parse(value.toString()));
                    return;
                } catch (ParseException e) {
                    throw new IllegalArgumentException(property.getName() + ": not a date " + value, e);
                }
            default:
                object.set(property.getName(), value.toString());
        }
    }

    private static void printRows(PrintStream out, String entity) {
        out.println("rows of " + entity + ":");
        for (DynamicObject object : DB.loadAll(EntityMetadataCache.getDataEntityType(entity))) {
            out.println("  " + JSON.toJSONString(printable(object)));
        }
    }

    /** A row as a map: references as ids, dates as text, entries as lists of rows, multi-basedata as lists of ids. */
    private static Map<String, Object> printable(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", object.getPkValue());
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat(DATE_FORMAT).format((Date) value);
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    rows.add(property instanceof MulBasedataProp ? entryRow.get("fbasedataid_id") : printable(entryRow));
                }
                value = rows;
            }
            row.put(property.getName(), value);
        }
        return row;
    }
}
