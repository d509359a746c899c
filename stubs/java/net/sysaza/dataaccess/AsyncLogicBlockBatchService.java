// Stand-in for the sysaza platform's batch job service: writes the job's progress, errors and summary to standard output.
package net.sysaza.dataaccess;

import java.util.List;

import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class AsyncLogicBlockBatchService {

    private AsyncLogicBlockBatchService() {
    }

    public static void updateBatchProgressFromContext(NwContext nwCtx, String progress) {
        System.out.println("PROGRESS " + progress);
    }

    public static void updateBatchErrorFromContext(NwContext nwCtx, String error, List<Document> records, String source) {
        System.out.println("ERROR [" + source + "] " + error + " for " + records.size() + " record(s)");
    }

    public static void updateBatchSummaryFromContext(NwContext nwCtx, String summary) {
        System.out.println("SUMMARY " + summary);
    }
}
