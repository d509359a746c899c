// The host's part, as the sysaza platform does it: builds the context, reads the input record and runs the job, a
// registered SystemLibraryMethod's MethodType or a logic block's class name. Used by stubs/run.
package net.sysaza.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceLoader;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: stubs/run ZONE USER JOB INPUT.json");
            System.exit(2);
        }
        try {
            Document output = run(args[0], args[1], args[2], Document.parse(Files.readString(Path.of(args[3]))));
            System.out.println(output.toJson());
        } catch (NwException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Runs the job in the zone as the user; returns the method's document or the logic block's output data. */
    public static Document run(String zone, String user, String job, Document input) throws NwException {
        try (NwContext nwCtx = new NwUserContextBuilder(user).setZone(zone).build()) {
            for (SystemLibraryMethod method : ServiceLoader.load(SystemLibraryMethod.class)) {
                for (SystemLibraryMethod.MethodType type : method.getTypes()) {
                    if (type.name().equals(job)) {
                        return method.execute(type, nwCtx, input);
                    }
                }
            }
            LogicBlockBase block;
            try {
                block = Class.forName(job).asSubclass(LogicBlockBase.class).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new NwException("Unknown job: " + job);
            }
            block.setNwContext(nwCtx);
            return block.execute(new LogicBlockInput(input)).getOutputRecordData();
        }
    }
}
