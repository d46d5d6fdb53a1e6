/*
 * Stand-in for Jenkins core's hudson.XmlFile: an object's XML on disk, written and read with
 * XStream. Like Jenkins, every element whose class a plugin ships is stamped plugin="name@version".
 */
package hudson;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.security.WildcardTypePermission;

import hudson.util.AtomicFileWriter;
import hudson.util.Secret;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jenkins.model.Jenkins;

public final class XmlFile {

    private static final XStream XSTREAM = new XStream(new DomDriver());

    static {
        XSTREAM.addPermission(new WildcardTypePermission(
                new String[] {"hudson.**", "jenkins.**", "io.jenkins.**", "org.jenkinsci.**", "com.cloudbees.**"}));
        XSTREAM.registerConverter(new Secret.ConverterImpl());
    }

    private final File file;

    public XmlFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    public void write(Object o) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (AtomicFileWriter w = new AtomicFileWriter(file.toPath(), StandardCharsets.UTF_8)) {
            w.write("<?xml version='1.1' encoding='UTF-8'?>\n");
            XSTREAM.marshal(o, new PrettyPrintWriter(w) {
                @Override
                public void startNode(String name, @SuppressWarnings("rawtypes") Class clazz) {
                    super.startNode(name, clazz);
                    PluginWrapper p = Jenkins.get().getPluginManager().whichPlugin(clazz);
                    if (p != null) {
                        addAttribute("plugin", p.getShortName() + "@" + p.getVersion());
                    }
                }
            });
            w.write("\n");
            w.commit();
        }
    }

    /** Loads the file's fields into {@code o}; fields the file lacks keep their values. */
    public Object unmarshal(Object o) {
        return XSTREAM.fromXML(file, o);
    }
}
