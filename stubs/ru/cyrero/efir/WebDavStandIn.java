/*
 * Stand-in for the Mail cloud's WebDAV server (webdav.cloud.mail.ru), which MailDav reaches on
 * port 443: embedded Tomcat's WebdavServlet serves a folder read-only over TLS on 127.0.0.1:443
 * with the key in stubs/webdav.p12, behind Basic login for one account. stubs/hosts maps the host
 * name to this machine and stubs/trust.p12 trusts the certificate. sample() is the folder
 * stubs/webdav, whose /CyreroTV/ holds three small MP4s, a cyrero.json and a JPEG cover.
 */
package ru.cyrero.efir;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

final class WebDavStandIn implements Closeable {
    private static final String ROLE = "family";
    private final Tomcat tomcat = new Tomcat();

    WebDavStandIn(File root, String login, String password) throws Exception {
        tomcat.setBaseDir(Files.createTempDirectory("webdav").toString());
        Connector connector = new Connector();
        connector.setPort(443);
        connector.setProperty("address", "127.0.0.1");
        connector.setProperty("SSLEnabled", "true");
        connector.setScheme("https");
        connector.setSecure(true);
        SSLHostConfig tls = new SSLHostConfig();
        // The trust store (the JVM's) is not used for clients; PKIX would reach Robolectric's Conscrypt, which refuses Tomcat's parameters.
        tls.setTruststoreAlgorithm("SunX509");
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(tls, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(new File("stubs/webdav.p12").getAbsolutePath());
        certificate.setCertificateKeystorePassword("stubpass");
        certificate.setCertificateKeyAlias("webdav");
        tls.addCertificate(certificate);
        connector.addSslHostConfig(tls);
        tomcat.setConnector(connector);

        Context context = tomcat.addContext("", root.getAbsolutePath());
        // Without listings, WebdavServlet refuses PROPFIND.
        Tomcat.addServlet(context, "webdav", new WebdavServlet()).addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "webdav");
        LoginConfig basic = new LoginConfig();
        basic.setAuthMethod("BASIC");
        context.setLoginConfig(basic);
        SecurityCollection everything = new SecurityCollection();
        everything.addPattern("/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addCollection(everything);
        constraint.addAuthRole(ROLE);
        context.addConstraint(constraint);
        context.addSecurityRole(ROLE);
        context.getPipeline().addValve(new BasicAuthenticator());
        context.setRealm(new RealmBase() {
            @Override
            protected String getPassword(String username) {
                return login.equals(username) ? password : null;
            }

            @Override
            protected Principal getPrincipal(String username) {
                return new GenericPrincipal(username, List.of(ROLE));
            }
        });
        tomcat.start();
    }

    /** stubs/webdav, its videos dated so that the newest is the second, then the first, then the family one. */
    static File sample() {
        File root = new File("stubs/webdav"), folder = new File(root, "CyreroTV");
        new File(folder, "YT_bcdefghijkl_Второй-a1b2c3.mp4").setLastModified(1_766_000_000_000L);
        new File(folder, "YT_abcdefghijk_Первый.mp4").setLastModified(1_765_000_000_000L);
        new File(folder, "Семейное видео.mp4").setLastModified(1_764_000_000_000L);
        return root;
    }

    @Override
    public void close() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException ignored) {
        }
    }
}
