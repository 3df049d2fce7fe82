/*
 * Calls the helpers beneath the screens directly with app() as the context, without building an
 * activity. It covers purchase signatures checked against a freshly made RSA key, the protocols
 * the socket wrapper enables, the fallback of keychain and credential store, asset unpacking
 * driven by version files, font lists and the font saved per user, onboarding flags, the cards of
 * a learning language, and the menu language chosen from the device locale. The locale test
 * restores the default locale in finally, since Locale.setDefault changes it for the whole JVM.
 */
package com.galtatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.AssetManager;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.galtatra.ui.cardlist.CardListAdapter;
import com.galtatra.ui.cardlist.CardType;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.subscription.CredentialStore;
import com.galtatra.ui.subscription.NoSSLv3SocketFactory;
import com.galtatra.ui.subscription.Security;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.LocaleManager;
import com.galtatra.utils.OnboardingUtil;
import com.galtatra.utils.keychain.EncryptedKeyChain;
import com.galtatra.utils.keychain.KeyChainException;
import com.galtatra.utils.keychain.SharedPreferencesKeyChain;

import org.conscrypt.Conscrypt;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Rules under the screens: purchase signatures, secure sockets, stored credentials, asset
 * unpacking, fonts, onboarding, cards and device languages.
 */
public class RulesTest extends AppTest {

    @Test
    public void purchaseSignatureIsChecked() throws Exception {
        // A new key pair on each run; the public key is passed as the Base64 text of its encoded
        // form, the format that verifyPurchase reads.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String purchase = "{\"productId\":\"com.nonconsumable.yearly1.es\"}";
        // SHA1withRSA over the purchase JSON's UTF-8 bytes; verifyPurchase accepts the pair only
        // when it checks the same algorithm over the same bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, purchase, signature));
        // Changing one word of the JSON breaks the signature, and an empty signature is refused
        // with false rather than an exception.
        assertFalse(Security.verifyPurchase(key, purchase.replace("yearly", "monthly"), signature));
        assertFalse(Security.verifyPurchase(key, purchase, ""));
        try {
            // the app's key is a placeholder: every purchase is refused
            Security.verifyPurchase("YOUR_BASE64_PUBLIC_KEY", purchase, signature);
            // Reached only if verifyPurchase returns instead of throwing the IOException caught
            // below.
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void socketsGetEveryProtocolButSSLv3() throws Exception {
        // the context DownloadFile makes: Conscrypt's, for TLSv1
        SSLContext tls1 = SSLContext.getInstance("TLSv1", Conscrypt.newProvider());
        // Null arguments give the default key managers, trust managers and random source.
        tls1.init(null, null, null);
        try (ServerSocket server = new ServerSocket(0);
             SSLSocket socket = (SSLSocket) new NoSSLv3SocketFactory(tls1.getSocketFactory()).createSocket("localhost", server.getLocalPort())) {
            List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
            // Although the context was made for TLSv1, the socket's enabled protocols include
            // TLSv1.2 and TLSv1.3 and leave out SSLv3.
            assertTrue(enabled.containsAll(Arrays.asList("TLSv1.2", "TLSv1.3")));
            assertFalse(enabled.contains("SSLv3"));
        }
    }

    @Test
    public void credentialsFallBackToPreferencesWithoutKeystore() throws Exception {
        SharedPreferencesKeyChain keyChain = new SharedPreferencesKeyChain(app());
        try {
            // With no Android keystore in this environment, the encrypted chain's constructor
            // throws.
            new EncryptedKeyChain(app(), keyChain);
            fail();
        } catch (KeyChainException expected) {
        }
        try {
            // A missing key throws KeyChainException instead of returning null.
            keyChain.get("missing");
            fail();
        } catch (KeyChainException expected) {
        }

        CredentialStore store = new CredentialStore(app());
        store.setCredentials("sub", "id");
        store.setTeacherValid(true);
        assertEquals("id", store.getCredentials().getId());
        assertTrue(store.isTeacherValid());
        store.setTeacherValid(false);
        // Setting teacher to false also empties the stored credentials' id, here from "id" to "".
        assertEquals("", store.getCredentials().getId());
        assertFalse(store.isTeacherValid());
    }

    @Test
    public void assetsAreRewrittenOnlyForAnotherVersion() throws Exception {
        File target = new File(AssetUnpacker.getAssetPath(app(), "en-US"));
        // The first unpack writes every listed asset together with version.hash.
        AssetUnpacker.unpackAssets(app().getAssets(), target);
        File font = new File(target, "fonts/print/name.txt");
        Files.write(font.toPath(), "changed".getBytes(StandardCharsets.UTF_8));

        // An unchanged version.hash leaves the files alone, so the edit survives.
        AssetUnpacker.unpackAssets(app().getAssets(), target);
        assertEquals("changed", new String(Files.readAllBytes(font.toPath()), StandardCharsets.UTF_8));

        // A different hash makes the next unpack rewrite the files, and the font file returns to
        // "Print\n".
        Files.write(new File(target, "version.hash").toPath(), "older".getBytes(StandardCharsets.UTF_8));
        AssetUnpacker.unpackAssets(app().getAssets(), target);
        assertEquals("Print\n", new String(Files.readAllBytes(font.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void blankLineInTheAssetListIsSkipped() throws Exception {
        // A zip whose assets list files one per line with a leading slash, and which has a blank
        // line between two entries.
        File apk = new File(app().getCacheDir(), "assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/version.info"));
            out.write("/version.hash\n\n/fonts/print/name.txt\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("assets/version.hash"));
            out.write("1".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("assets/fonts/print/name.txt"));
            out.write("Print\n".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        // The AssetManager reads only this zip, so unpackAssets sees just these three entries.
        assets.addAssetPath(apk.getPath());
        File target = new File(app().getCacheDir(), "unpacked");
        AssetUnpacker.unpackAssets(assets, target);
        // The entry after the blank line is still unpacked, so the blank line does not end the
        // list.
        assertTrue(new File(target, "fonts/print/name.txt").exists());
    }

    @Test
    public void fontsOfALanguageAndTheDefaultOne() throws Exception {
        // Before unpacking there are no fonts, and no font name comes back.
        assertEquals(Collections.emptyList(), LSFontUtil.getFonts(app(), Language.LANGUAGE_ENGLISH));
        assertNull(LSFontUtil.loadFontName("en-US", "user1"));

        AssetUnpacker.unpackAssets(app().getAssets(), new File(AssetUnpacker.getAssetPath(app(), "en-US")));
        // Font names come from the unpacked font folders, and with nothing saved loadFontName
        // gives "cursive".
        assertEquals(Arrays.asList("cursive", "print"), LSFontUtil.getFonts(app(), Language.LANGUAGE_ENGLISH));
        assertEquals("cursive", LSFontUtil.loadFontName("en-US", "user1"));
        LSFontUtil.saveFontName("print", "en-US", "user1");
        assertEquals("print", LSFontUtil.loadFontName("en-US", "user1"));
        // A saved choice applies only to its language and user, so user2 still gets the default.
        assertEquals("cursive", LSFontUtil.loadFontName("en-US", "user2"));
    }

    @Test
    public void onboardingShowsOnlyWhenAskedOnFirstStart() {
        // With nothing saved, legacy onboarding shows.
        assertTrue(OnboardingUtil.shouldShowLegacy(null));
        OnboardingUtil.saveOnboardingData("false", "true", "https://www.subscriptions.example/", "false", "false");
        // Once data with "false" as its first value is saved, neither the legacy nor the
        // subscription onboarding shows.
        assertFalse(OnboardingUtil.shouldShowLegacy(null));
        assertFalse(OnboardingUtil.shouldShowSubscriptionOnboarding(app()));

        // missing values keep the saved ones
        OnboardingUtil.saveOnboardingData("true", null, null, null, null);
        assertTrue(OnboardingUtil.shouldShowSubscriptionOnboarding(app()));
        // The earlier saved "true" still makes showCloseButton true, and isFullScreen stays false.
        assertTrue(OnboardingUtil.showCloseButton());
        assertFalse(OnboardingUtil.isFullScreen());
    }

    @Test
    public void cardsFollowTheLearningLanguage() {
        assertFalse(CardType.hasTryCard(Language.LANGUAGE_ENGLISH));
        // English has no try card, and Arabic maps SET_6 to set 2 and SET_1 to set 1.
        assertEquals(2, CardType.SET_6.getSetToOpen(Language.LANGUAGE_ARABIC));
        assertEquals(1, CardType.SET_1.getSetToOpen(Language.LANGUAGE_ARABIC));

        GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_ARABIC);
        // padding, 2 sets, the try card, padding
        assertEquals(5, new CardListAdapter(app(), Collections.emptyList()).getItemCount());
    }

    @Test
    public void japaneseAndSwedishDevicesGetTheirMenus() {
        Locale device = Locale.getDefault();
        Locale[] devices = {Locale.JAPANESE, new Locale("sv")};
        Language[] menus = {Language.LANGUAGE_JAPANISH, Language.LANGUAGE_SWEDISH};
        try {
            for (int i = 0; i < devices.length; i++) {
                // Clearing the default preferences each round makes the new LocaleManager choose
                // from the device locale instead of a saved language.
                PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
                Locale.setDefault(devices[i]);
                LocaleManager manager = new LocaleManager(app());
                assertEquals(menus[i], manager.getMenuLanguage());
                // the menu's resources take the device's language
                assertEquals(devices[i].getLanguage(), LocaleManager.getMenuLocale(manager.setLocale(app()).getResources()).getLanguage());
            }
        } finally {
            // Restored even after a failed assertion, because the default locale is shared by
            // every later test in the JVM.
            Locale.setDefault(device);
        }
    }
}
