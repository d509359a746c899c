// Stand-in for the sysaza platform's logic block output: the data a block hands back to the host.
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

public interface LogicBlockOutput {

    Document getOutputRecordData();
}
