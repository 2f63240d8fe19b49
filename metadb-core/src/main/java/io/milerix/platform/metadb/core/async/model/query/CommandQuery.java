/*
 * Request that carries a named command as a JSON object. build() reads commandName and command
 * from the inherited body. validate() then reports a null name, a null command and missing
 * authentication as separate errors in one context. An empty command object passes, because only
 * null is checked.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

public class CommandQuery extends Query {
    private String commandName;
    private JsonObject command;

    public String getCommandName() {
        return commandName;
    }

    public CommandQuery setCommandName(String commandName) {
        this.commandName = commandName;
        return this;
    }

    public JsonObject getCommand() {
        return command;
    }

    public CommandQuery setCommand(JsonObject command) {
        this.command = command;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();

        if(commandName == null) {
            vc.addError(ValidationErrorLevel.ERROR, "CommandName cannot be null");
        }

        if(command == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Command query cannot be null");
        }

        if (authentication == null) {
            vc.addError(ValidationErrorLevel.ERROR, "User authentication object cannot be null");
        }

        return vc;
    }

    @Override
    public Query build() {
        // Read only when a body is set; keys absent from the body become null and overwrite values
        // set earlier through the setters.
        if(body != null) {
            this.commandName = body.getString("commandName");
            this.command = body.getJsonObject("command");
        }
        return this;
    }

    @Override
    public String toString() {
        return "CommandQuery{" +
                "commandName='" + commandName + '\'' +
                ", command=" + command +
                '}';
    }
}
