/**
 * Declares the module, its five exported packages, and its required JSON, desktop, SQL and logging
 * modules.
 */
module com.js.base {
    requires java.base;
    requires org.json;
    requires java.desktop;
    requires java.sql;
    requires ch.qos.logback.classic;
    requires ch.qos.logback.core;
    requires org.slf4j;

    exports com.js.base;
    exports com.js.base.version;
    exports com.js.base.midi;
    exports com.js.base.utool.project;
    exports com.js.base.wav;
}
