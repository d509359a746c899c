// Stand-in for the sysaza platform's NATE fetch specification.
package net.sysaza.dataaccess.nate;

import org.bson.Document;

public class FetchSpecification {

    private String table;
    private boolean isAudit;
    private Document filterCriteria = new Document();

    private FetchSpecification() {
    }

    public String getTable() {
        return table;
    }

    public boolean isAudit() {
        return isAudit;
    }

    public Document getFilterCriteria() {
        return filterCriteria;
    }

    public static class Builder {

        private final FetchSpecification spec = new FetchSpecification();

        public Builder setTable(String table) {
            spec.table = table;
            return this;
        }

        /** The application is accepted; the stand-in's fetch is the same for every application. */
        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Builder setIsAudit(boolean isAudit) {
            spec.isAudit = isAudit;
            return this;
        }

        /** Accepted; the stand-in's fetch does not count the records. */
        public Builder setSkipRecordCount(boolean skipRecordCount) {
            return this;
        }

        public Builder setFilterCriteria(Document filterCriteria) {
            spec.filterCriteria = filterCriteria;
            return this;
        }

        public FetchSpecification build() {
            return spec;
        }
    }
}
