package iaik.smime;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solrator.toolkit.User;

/** Test fixture: the S/MIME test user logged in and an SMTP server (GreenMail on loopback). */
public abstract class SMimeMailFixture {

    protected static User user;
    protected static GreenMail smtp;

    @BeforeClass
    public static void start() throws Exception {
        user = SMimeTestUser.login();
        // Port 0 gives GreenMail a free port; tests read it through getSmtp().getPort().
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shuts down in reverse order of start.
        smtp.stop();
        user.logout();
    }
}
