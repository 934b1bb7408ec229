// Stand-in for the host platform: loggers that write to the console.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            // This stub drops debug messages; the platform logger writes them when debug is
            // enabled.
            @Override
            public void debug(String message) {
            }

            @Override
            public void info(String message) {
                System.out.println("INFO  " + name + " " + message);
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN  " + name + " " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + " " + message);
            }

            @Override
            public void error(Throwable throwable) {
                System.err.println("ERROR " + name + " " + throwable);
            }
        };
    }
}
