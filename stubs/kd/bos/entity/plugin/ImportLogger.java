// Stand-in for the platform's ImportLogger: the log lines an import plug-in writes.
package kd.bos.entity.plugin;

public class ImportLogger {

    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
