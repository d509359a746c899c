// Stand-in for the sysaza platform's NATE data service: fetches that apply the user's read access.
package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;

public class NateService {

    private static final NateService SERVICE = new NateService();

    public static NateService getService() {
        return SERVICE;
    }

    public FetchOperation createFetchOperation(NwContext nwCtx, FetchSpecification spec) {
        return new FetchOperation(nwCtx, spec);
    }
}
