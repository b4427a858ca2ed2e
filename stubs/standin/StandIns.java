/*
 * Starts the stand-in servers once per process (per sandbox) and points this machine's settings at them.
 */
package standin;

import java.security.SecureRandom;

public final class StandIns {
    /** The search service's body encryption key made for this machine: 16 characters, an AES-128 key. */
    public static final String ENC_KEY = randomKey();
    /** The upgrade whitelist key this machine's app and upgrade stand-in share. */
    public static final String UPGRADE_KEY = randomKey();

    public static PushServer push;
    public static UpgradeServer upgrade;
    public static SearchServer search;

    private StandIns() {
    }

    public static synchronized void start() {
        if (push == null) {
            push = (PushServer) new PushServer().start();
            upgrade = (UpgradeServer) new UpgradeServer().start();
            search = (SearchServer) new SearchServer(ENC_KEY).start();
        }
        // Each Robolectric sandbox has its own servers, while the settings belong to the JVM.
        System.setProperty("push.api.url", push.url());
        System.setProperty("server.time.url", push.url() + "/getSysTime.do");
        System.setProperty("nwconfigs.url", push.url() + "/nwconfigs");
        System.setProperty("upgrade.api.url", upgrade.url());
        System.setProperty("upgrade.api.key", UPGRADE_KEY);
        System.setProperty("search.api.url", search.url());
    }

    /** The servers, with what a former test gave them forgotten. */
    public static synchronized void reset() {
        start();
        push.clear();
        search.clear();
    }

    private static String randomKey() {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) key.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return key.toString();
    }
}
