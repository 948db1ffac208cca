// Stand-in for the platform's ValidateResult: the error messages of one validator, by record.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public class ValidateResult {

    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public void addError(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
