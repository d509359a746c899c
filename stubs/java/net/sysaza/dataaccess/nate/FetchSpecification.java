// Stand-in for the sysaza platform's NATE fetch specification.
package net.sysaza.dataaccess.nate;

import org.bson.Document;

public class FetchSpecification {

    private String table;
    private String applicationName;
    private boolean isAudit;
    private boolean skipRecordCount;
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

        public Builder setApplicationName(String applicationName) {
            spec.applicationName = applicationName;
            return this;
        }

        public Builder setIsAudit(boolean isAudit) {
            spec.isAudit = isAudit;
            return this;
        }

        public Builder setSkipRecordCount(boolean skipRecordCount) {
            spec.skipRecordCount = skipRecordCount;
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
