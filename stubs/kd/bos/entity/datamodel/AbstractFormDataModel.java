// Stand-in of the host platform: the data model of an open form over one bill record. setValue outside
// beginInit/endInit fires propertyChanged when the value really changes; a reference set by id is loaded
// from the store; an entry field without a row index works on the entry's current row; adding and deleting
// rows fire afterAddRow/afterDeleteRow.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty.Kind;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AbstractFormDataModel implements IDataModel {

    /** Receives the model's events (the form view hands them to its plug-in). */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);

        void afterDeleteRow(AfterDeleteRowEventArgs e);
    }

    private final BillEntityType type;
    private final Listener listener;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(BillEntityType type, Listener listener) {
        this.type = type;
        this.listener = listener;
    }

    /** Creates a new bill, with the default rows its entries ask for and its form's default bill type
     *  (the bos_billtype record with billformid = the form and isdefault true) in a header field billtype. */
    public void createNewData() {
        data = new DynamicObject(type);
        IDataEntityProperty billType = type.findProperty("billtype");
        if (billType != null && isHeader(billType) && "bos_billtype".equals(billType.getRefEntity())) {
            QFilter filter = new QFilter("billformid", "=", type.getName()).and("isdefault", "=", Boolean.TRUE);
            for (DynamicObject found : MemoryStore.select("bos_billtype", filter.toArray())) {
                data.set("billtype", found);
                break;
            }
        }
        for (IDataEntityProperty p : type.getAllProperties().values()) {
            if (p.getKind() == Kind.ENTRY && p.getParent() == type) {
                for (int i = 0; i < p.getDefaultRows(); i++) {
                    data.getDynamicObjectCollection(p.getName()).addNew();
                }
            } else if (isHeader(p) && "currentorg".equals(p.getDefaultValue())) {
                // a header reference whose metadata default is "currentorg" gets the user's current org
                DynamicObject org = MemoryStore.find(p.getRefEntity(), RequestContext.get().getOrgId());
                data.set(p.getName(), org == null ? null : MemoryStore.fill(org.copy(false)));
            }
        }
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry flag is ignored in this stub, which always returns the whole bill record,
     * unlike the platform, where passing false can leave the entry rows out.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public IDataEntityProperty property(String key) {
        IDataEntityProperty p = type.findProperty(key);
        return p != null ? p : new IDataEntityProperty(key.toLowerCase(), Kind.TEXT, type);
    }

    private boolean isHeader(IDataEntityProperty p) {
        return p.getParent() == type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        IDataEntityProperty p = property(entry);
        if (isHeader(p)) {
            return data.getDynamicObjectCollection(p.getName());
        }
        DynamicObject parentRow = getEntryRowEntity(p.getParent().getName(), getEntryCurrentRowIndex(p.getParent().getName()));
        return parentRow == null ? new DynamicObjectCollection(p.getItemType(), null)
                : parentRow.getDynamicObjectCollection(p.getName());
    }

    private DynamicObject target(IDataEntityProperty p, int row) {
        if (isHeader(p)) {
            return data;
        }
        return getEntryRowEntity(p.getParent().getName(), row);
    }

    @Override
    public Object getValue(String key) {
        IDataEntityProperty p = property(key);
        return getValue(key, isHeader(p) ? 0 : getEntryCurrentRowIndex(p.getParent().getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(property(key), row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty p = property(key);
        setValue(key, value, isHeader(p) ? 0 : getEntryCurrentRowIndex(p.getParent().getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = property(key);
        DynamicObject target = target(p, row);
        if (target == null) {
            return;
        }
        if (p.getKind() == Kind.REF && value != null && !(value instanceof DynamicObject)) {
            long pk = DynamicObject.toLong(value);
            DynamicObject stored = pk == 0 ? null : MemoryStore.find(p.getRefEntity(), pk);
            value = pk == 0 ? null : stored != null ? MemoryStore.fill(stored.copy(false)) : value;
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (initDepth > 0 || same(oldValue, newValue)) {
            return;
        }
        data.getDataEntityState().setBizChanged(true);
        listener.propertyChanged(new PropertyChangedArgs(p,
                new ChangeData[]{new ChangeData(isHeader(p) ? 0 : row, target, oldValue, newValue)}));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryEntity(entry).size();
        Integer current = currentRows.get(entry.toLowerCase());
        if (current != null && current < size) {
            return current;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry.toLowerCase(), row);
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[rows.size()];
        Arrays.setAll(indexes, i -> i);
        rows.clear();
        currentRows.remove(entry.toLowerCase());
        if (indexes.length > 0) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(property(entry), indexes));
        }
    }

    @Override
    public int createNewEntryRow(String entry) {
        int row = getEntryEntity(entry).size();
        insertEntryRow(entry, row);
        return row;
    }

    @Override
    public void insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        rows.add(row, newRow);
        setEntryCurrentRowIndex(entry, row);
        listener.afterAddRow(new AfterAddRowEventArgs(property(entry), new RowDataEntity[]{new RowDataEntity(row, newRow)}));
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        if (rows.length == 0) {
            return;
        }
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        int[] sorted = Arrays.stream(rows).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        currentRows.remove(entry.toLowerCase());
        listener.afterDeleteRow(new AfterDeleteRowEventArgs(property(entry), sorted));
    }

    @Override
    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int first = getEntryEntity(entry).size();
        RowDataEntity[] added = new RowDataEntity[setter.getRows().size()];
        for (int r = 0; r < added.length; r++) {
            DynamicObject row = getEntryEntity(entry).addNew();
            int index = first + r;
            Object[] values = setter.getRows().get(r);
            beginInit();
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                setValue(setter.getFields().get(f), values[f], index);
            }
            endInit();
            added[r] = new RowDataEntity(index, row);
        }
        if (added.length > 0) {
            listener.afterAddRow(new AfterAddRowEventArgs(property(entry), added));
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        DynamicObject owner = rows.getParent();
        if (owner != null && owner != data && rows.getDynamicObjectType().getParent() == type) {
            data.set(rows.getDynamicObjectType().getName(), rows);
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        data.getDataEntityState().setBizChanged(changed);
    }

    @Override
    public boolean getDataChanged() {
        return data.getDataEntityState().isBizChanged();
    }
}
