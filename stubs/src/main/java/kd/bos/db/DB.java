/*
 * Stand-in for the host platform's database, written from its callers in this project: one
 * in-memory H2 database. Each entity whose metadata is on the class path gets a table t_<entity>
 * with the primary key fid and a column f<field> per field (f<field>id for a basedata field);
 * booleans are stored as '1'/'0'. Each entry or multi-basedata field has a child table
 * t_<entity>_<field> (fid, fparentid = the owner's fid, fseq = 1-based position, its own columns;
 * a multi-basedata row's referenced id is in ffbasedataidid). Filters are evaluated on loaded rows.
 */
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DB {

    /**
     * Entities whose rows are keyed by their number: a reference to one is stored as text, either a
     * stored row's id or the number itself.
     */
    private static final List<String> TEXT_KEYED = Collections.singletonList("bos_entityobject");

    private static Connection connection;

    private static int transactionDepth;

    private static boolean rollbackOnly;

    private static long lastId = 100000000L;

    private static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:hcdm;DB_CLOSE_DELAY=-1");
                for (String entity : metadataEntities()) {
                    createTable(EntityMetadataCache.getDataEntityType(entity), tableName(entity), false);
                }
            } catch (SQLException | IOException e) {
                throw fail(e);
            }
        }
        return connection;
    }

    private static String tableName(String entity) {
        return "t_" + entity;
    }

    private static String columnName(IDataEntityProperty property) {
        return "f" + property.getName() + (property instanceof BasedataProp ? "id" : "");
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    public static DataSet queryDataSet(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), resultSet.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw fail(e);
        }
        Iterator<Map<String, Object>> iterator = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Row next() {
                Map<String, Object> values = iterator.next();
                return new Row() {
                    @Override
                    public Long getLong(String field) {
                        Number value = (Number) values.get(field.toLowerCase(Locale.ROOT));
                        return value == null ? null : value.longValue();
                    }

                    @Override
                    public Integer getInteger(String field) {
                        Number value = (Number) values.get(field.toLowerCase(Locale.ROOT));
                        return value == null ? null : value.intValue();
                    }
                };
            }

            @Override
            public void close() {
                rows.clear();
            }
        };
    }

    /** Stored rows of the entity with these primary keys, in store order, with their entries. */
    public static DynamicObject[] load(MainEntityType type, List<?> pks) {
        return pks.isEmpty() ? new DynamicObject[0]
            : select(type, tableName(type.getName()), " where fid in " + holders(pks.size()), pks.toArray())
                .toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] loadAll(MainEntityType type) {
        return select(type, tableName(type.getName()), "", new Object[0]).toArray(new DynamicObject[0]);
    }

    /** Stored rows of the entity that pass every filter (null filters pass all), in store order. */
    public static DynamicObject[] query(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : loadAll(type)) {
            boolean passes = true;
            for (int i = 0; filters != null && i < filters.length && passes; i++) {
                passes = filters[i] == null || filters[i].test(row);
            }
            if (passes) {
                result.add(row);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** A reference to a row of the entity that reads the stored row when asked; null for no id. */
    public static DynamicObject reference(String entity, Object pk) {
        if (pk == null || (pk instanceof Number ? ((Number) pk).longValue() == 0L : pk.toString().isEmpty())) {
            return null;
        }
        if (TEXT_KEYED.contains(entity) && !pk.toString().matches("\\d+")) {
            // keyed by its number: an entity object given as the entity's number is that number
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            object.set("id", pk);
            object.set("number", pk);
            return object;
        }
        return new DynamicObject(entity != null && EntityMetadataCache.exists(entity)
            ? EntityMetadataCache.getDataEntityType(entity) : new DynamicObjectType(entity), pk);
    }

    /** Inserts new rows (giving them a new id when they have none) and updates stored ones, entries included. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MainEntityType type = (MainEntityType) object.getDataEntityType();
            write(type, tableName(type.getName()), object, null, 0);
            object.getDataEntityState().setFromDatabase(true);
        }
    }

    public static void delete(MainEntityType type, List<?> pks) {
        if (!pks.isEmpty()) {
            deleteChildren(type, tableName(type.getName()), pks);
            execute("delete from " + tableName(type.getName()) + " where fid in " + holders(pks.size()), pks.toArray());
        }
    }

    public static synchronized void beginTransaction() {
        try {
            if (transactionDepth++ == 0) {
                rollbackOnly = false;
                connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    public static synchronized void markRollback() {
        rollbackOnly = true;
    }

    public static synchronized Savepoint savepoint() {
        try {
            return connection().setSavepoint();
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    public static synchronized void rollback(Savepoint savepoint) {
        try {
            connection().rollback(savepoint);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    public static synchronized void endTransaction() {
        if (--transactionDepth > 0) {
            return;
        }
        try {
            if (rollbackOnly) {
                connection().rollback();
            } else {
                connection().commit();
            }
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    /** Rows of a table with their collections; child rows carry "seq". */
    private static List<DynamicObject> select(DynamicObjectType type, String table, String where, Object[] params) {
        List<DynamicObject> result = new ArrayList<>();
        boolean child = !(type instanceof MainEntityType);
        try (PreparedStatement statement = prepare("select * from " + table + where
            + (child ? " order by fseq, fid" : " order by fid"), params); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                DynamicObject object = new DynamicObject(type);
                object.set("id", resultSet.getLong("fid"));
                if (child) {
                    object.set("seq", resultSet.getInt("fseq"));
                }
                for (IDataEntityProperty property : type.getProperties()) {
                    if (!(property instanceof BasedataProp) && !isCollection(property)) {
                        object.set(property.getName(),
                            fromColumn((DynamicProperty) property, resultSet.getObject(columnName(property))));
                    }
                }
                for (IDataEntityProperty property : type.getProperties()) {
                    if (property instanceof BasedataProp) {
                        object.set(property.getName(), resultSet.getObject(columnName(property)));
                    }
                }
                object.getDataEntityState().setFromDatabase(true);
                result.add(object);
            }
        } catch (SQLException e) {
            throw fail(e);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (isCollection(property)) {
                for (DynamicObject object : result) {
                    DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                    rows.addAll(select(rows.getDynamicObjectType(), table + "_" + property.getName(),
                        " where fparentid = ?", new Object[] {object.getPkValue()}));
                }
            }
        }
        return result;
    }

    /** Stores one row (merging by fid) and replaces its collections' stored rows. */
    private static void write(DynamicObjectType type, String table, DynamicObject object, Object parentId, int seq) {
        Object pk = object.getPkValue();
        if (pk == null || ((Number) pk).longValue() == 0L) {
            object.set("id", newId());
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        columns.add("fid");
        params.add(object.getPkValue());
        if (parentId != null) {
            object.set("seq", seq);
            columns.add("fparentid");
            params.add(parentId);
            columns.add("fseq");
            params.add(seq);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (!isCollection(property)) {
                columns.add(columnName(property));
                params.add(toColumn(property, object.get(property.getName())));
            }
        }
        execute("merge into " + table + " (" + String.join(",", columns) + ") key(fid) values "
            + holders(columns.size()), params.toArray());
        List<Object> pks = Collections.singletonList(object.getPkValue());
        deleteChildren(type, table, pks);
        for (IDataEntityProperty property : type.getProperties()) {
            if (isCollection(property)) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    write(childType(property), table + "_" + property.getName(), rows.get(i), object.getPkValue(), i + 1);
                }
            }
        }
    }

    private static void deleteChildren(DynamicObjectType type, String table, List<?> parentIds) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (isCollection(property)) {
                String childTable = table + "_" + property.getName();
                List<Object> childIds = new ArrayList<>();
                try (PreparedStatement statement = prepare("select fid from " + childTable + " where fparentid in "
                    + holders(parentIds.size()), parentIds.toArray()); ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        childIds.add(resultSet.getLong(1));
                    }
                } catch (SQLException e) {
                    throw fail(e);
                }
                if (!childIds.isEmpty()) {
                    deleteChildren(childType(property), childTable, childIds);
                    execute("delete from " + childTable + " where fid in " + holders(childIds.size()),
                        childIds.toArray());
                }
            }
        }
    }

    private static boolean isCollection(IDataEntityProperty property) {
        return property instanceof EntryProp || property instanceof MulBasedataProp;
    }

    private static DynamicObjectType childType(IDataEntityProperty property) {
        return property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType()
            : ((MulBasedataProp) property).getDynamicCollectionItemPropertyType();
    }

    private static Object toColumn(IDataEntityProperty property, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value != null && "boolean".equals(((DynamicProperty) property).getType())) {
            return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value) ? "1" : "0";
        }
        return value;
    }

    private static Object fromColumn(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getType()) {
            case "boolean":
                return "1".equals(value);
            case "date":
                return new Date(((Timestamp) value).getTime());
            default:
                return value;
        }
    }

    private static void createTable(DynamicObjectType type, String table, boolean child) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table)
            .append(" (fid bigint primary key").append(child ? ", fparentid bigint, fseq int" : "");
        for (IDataEntityProperty property : type.getProperties()) {
            if (isCollection(property)) {
                createTable(childType(property), table + "_" + property.getName(), true);
            } else {
                sql.append(", ").append(columnName(property)).append(' ').append(columnType(property));
            }
        }
        execute(sql.append(')').toString(), new Object[0]);
    }

    private static String columnType(IDataEntityProperty property) {
        switch (((DynamicProperty) property).getType()) {
            case "basedata":
                return TEXT_KEYED.contains(((BasedataProp) property).getBaseEntityId()) ? "varchar" : "bigint";
            case "itemclass":
            case "long":
                return "bigint";
            case "integer":
                return "int";
            case "decimal":
                return "decimal(23,10)";
            case "boolean":
                return "char(1)";
            case "date":
                return "timestamp";
            default:
                return "varchar";
        }
    }

    /** Entity numbers of every metadata/*.json in the class path's folders. */
    private static List<String> metadataEntities() throws IOException {
        List<String> entities = new ArrayList<>();
        for (URL folder : Collections.list(DB.class.getClassLoader().getResources("metadata"))) {
            File[] files = new File(URLDecoder.decode(folder.getPath(), "UTF-8"))
                .listFiles((dir, name) -> name.endsWith(".json"));
            for (File file : files == null ? new File[0] : files) {
                entities.add(file.getName().substring(0, file.getName().length() - ".json".length()));
            }
        }
        return entities;
    }

    private static String holders(int count) {
        return "(" + String.join(",", Collections.nCopies(count, "?")) + ")";
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static void execute(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.execute();
        } catch (SQLException e) {
            throw fail(e);
        }
    }

    private static KDBizException fail(Exception e) {
        return new KDBizException(e, new ErrorCode("", e.getMessage()));
    }
}
