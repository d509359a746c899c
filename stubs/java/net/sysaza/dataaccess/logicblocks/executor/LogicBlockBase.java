// Stand-in for the sysaza platform's logic block base: the host hands the block its context, then its input.
package net.sysaza.dataaccess.logicblocks.executor;

import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public abstract class LogicBlockBase {

    private NwContext nwContext;

    public abstract LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException;

    public NwContext getNwContext() {
        return nwContext;
    }

    public void setNwContext(NwContext nwContext) {
        this.nwContext = nwContext;
    }
}
