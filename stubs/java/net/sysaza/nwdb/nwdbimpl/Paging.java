// Stand-in for the sysaza platform's paging of query results.
package net.sysaza.nwdb.nwdbimpl;

public class Paging {

    public static final Paging LIMIT_ONE_OFFSET_ZERO = new Paging(1, 0);

    private final int limit;
    private final int offset;

    public Paging(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
