// Stand-in for the sysaza platform's default logic block output.
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

public class LogicBlockOutputDefault implements LogicBlockOutput {

    private final Document outputRecordData;

    private LogicBlockOutputDefault(Document outputRecordData) {
        this.outputRecordData = outputRecordData;
    }

    @Override
    public Document getOutputRecordData() {
        return outputRecordData;
    }

    public static class Builder {

        public LogicBlockOutput build() {
            return new LogicBlockOutputDefault(new Document());
        }
    }
}
