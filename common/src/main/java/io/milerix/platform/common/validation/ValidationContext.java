/*
 * Collects validation findings, each tagged with a severity level, in one mutable list; callers
 * add entries singly or merge another context, then ask for errors or warnings or export the
 * messages as JSON.
 */
package io.milerix.platform.common.validation;

import io.vertx.core.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class ValidationContext {

    private List<ValidationError> validationErrorList = new ArrayList<>();

    public void addError(ValidationError validationError) {
        validationErrorList.add(validationError);
    }

    public void addError(ValidationErrorLevel level, String message){
        validationErrorList.add(new ValidationError(level, message));
    }

    /**
     * Returns the live backing list, so changes made through it show up in this context.
     */
    public List<ValidationError> getErrorList() {
        return validationErrorList;
    }

    public JsonArray getErrors() {
        JsonArray array = new JsonArray();
        // Keeps only each message, in insertion order; levels are dropped.
        validationErrorList.forEach(e -> array.add(e.getMessage()));

        return array;
    }

    public Boolean hasErrors(){
        // Only ERROR entries count; a context holding just WARN or INFO entries yields false.
        return validationErrorList.stream().filter(v -> v.getLevel().equals(ValidationErrorLevel.ERROR)).count() > 0;
    }

    public void addAll(ValidationContext vc){
        validationErrorList.addAll(vc.getErrorList());
    }

    public Boolean hasWarnings(){
        return validationErrorList.stream().filter(v -> v.getLevel().equals(ValidationErrorLevel.WARN)).count() > 0;
    }

    @Override
    public String toString() {
        return "ValidationContext{" +
                "validationErrorList=" + validationErrorList +
                '}';
    }
}
