package kd.bd.macc.common.helper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物料标识码：one keycol per combination of field values (material, aux property, configured
 * code...). Each combination is kept as a cad_calckey row whose calckey holds the combination's
 * text; the row's id is the keycol.
 */
public class CalcKeyHelper {

    private static final String ENTITY = "cad_calckey";

    /**
     * The keycol of that combination of values. When none is kept yet, create makes and saves
     * one; otherwise the result's keycol is null. The plug-ins pass the list empty; it is not read.
     */
    public static CalcKey getCalcKey(Map<String, Object> values, List<?> extFields, boolean create) {
        // TreeMap sorts the keys, so the same values in any insertion order give the same text,
        // e.g. "{auxproperty=0, configuredcode=77, material=501}". A null key throws, and each
        // value's toString becomes part of the key.
        String calckey = new TreeMap<>(values).toString();
        // Matching is on the exact text. If several rows hold it, the first one loaded wins.
        DynamicObject[] kept = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {new QFilter("calckey", "=", calckey)});
        if (kept.length > 0) {
            return new CalcKey(kept[0].getString("id"));
        }
        // Lookup only: nothing is written, and the caller gets a CalcKey whose keycol is null.
        if (!create) {
            return new CalcKey(null);
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("calckey", calckey);
        SaveServiceHelper.save(new DynamicObject[] {row});
        // The id is read from the row after it has been saved.
        return new CalcKey(row.getString("id"));
    }

    public static class CalcKey {

        private final String keycol;

        public CalcKey(String keycol) {
            this.keycol = keycol;
        }

        public String getKeycol() {
            return keycol;
        }
    }
}
