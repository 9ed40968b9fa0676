/*
 * Keeps a random certificate password on disk, encrypted under an AES-128 key held in the Android
 * keystore, and exposes the decrypted bytes through getPassword. Construction first tries the load
 * path: fetch the keystore key by alias, build a CBC decryption cipher from the IV file, then
 * decrypt the password file. If any of those steps fails, it takes the generate path: create a
 * key, let an encryption cipher choose the IV, save that IV, then create, encrypt and save a fresh
 * password. The two files in rootDir and the keystore entry must stay in step, because the IV file
 * has to be the one used when the password file was written.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.dalronia.securedata.SecureData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@RequiresApi(api = Build.VERSION_CODES.M)
class ProtectionArea
{
	private static final String KEY_STORE_TYPE = "AndroidKeyStore";
	private static final String KEY_STORE_ALIAS = "DalroNiaFingerprint";
	private static final String ENCRYPTED_CERT_PASSWORD_FILE_NAME = "DalroNiaFingerprint.key";
	private static final String IV_FILE_NAME = "DalroNiaFingerprint.iv";

	/**
	 * AES block size in bytes. It also sets the IV length and, multiplied by 8, the 128-bit key
	 * size.
	 */
	private static final int AES128_PADDING_LENGTH = 16;
	/**
	 * 16*9 = 144 bytes is the inclusive lower bound and 16*17 = 272 the exclusive upper bound,
	 * since generatePassword adds nextInt(128).
	 */
	private static final int PASSWORD_SIZE_MIN = AES128_PADDING_LENGTH * 9;
	private static final int PASSWORD_SIZE_MAX = AES128_PADDING_LENGTH * 17;

	private KeyStore keyStore;
	private SecureRandom random;
	private SecretKey masterSecretKey;

	private Cipher masterEncCipher;
	private Cipher masterDecCipher;

	private String passwordFilePath;
	private String ivFilePath;

	/**
	 * Plaintext password, filled by loadPassword or by generatePassword.
	 */
	private SecureData password;


	/**
	 * A keystore load failure, or a failure to write the new IV or password file, propagates to
	 * the caller. Any RuntimeException in the try block
	 * calls generateAll(), which replaces the key, IV and password, so the earlier password is
	 * lost.
	 */
	ProtectionArea(String rootDir)
	{
		this.passwordFilePath = rootDir + "/" + ENCRYPTED_CERT_PASSWORD_FILE_NAME;
		this.ivFilePath = rootDir + "/" + IV_FILE_NAME;
		this.password = new SecureData();
		this.random = new SecureRandom();
		loadKeyStore();
		try
		{
			loadMasterKey();
			generateDecCipher();
			loadPassword();
		}
		catch(RuntimeException e)
		{
			// Key, IV or stored password missing or unreadable: create them anew
			generateAll();
		}
	}


	/**
	 * Returns the same holder on every call; the constructor fills it before returning normally.
	 */
	SecureData getPassword()
	{
		return this.password;
	}


	private byte[] loadIV()
	{
		try
		{
			return readBinFile(ivFilePath);
		}
		catch(IOException e)
		{
			// The read failure becomes a plain RuntimeException, which the constructor catches and
			// answers with generateAll.
			e.printStackTrace();
			throw new RuntimeException();
		}
	}


	private void generateDecCipher()
	{
		// Needs masterSecretKey already set by loadMasterKey; the IV is the file that saveIV
		// wrote.
		byte[] iv = loadIV();

		try
		{
			masterDecCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			masterDecCipher.init(Cipher.DECRYPT_MODE, masterSecretKey, new IvParameterSpec(iv));
		}
		catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
	}


	private void loadPassword()
	{
		byte[] binEncryptedCertPassword;
		try
		{
			binEncryptedCertPassword = readBinFile(passwordFilePath);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}

		byte[] decryptedCertPW;
		try
		{
			// A truncated file or the wrong key typically raises IllegalBlockSizeException or
			// BadPaddingException, which becomes a RuntimeException so the constructor falls back
			// to generateAll.
			decryptedCertPW = masterDecCipher.doFinal(binEncryptedCertPassword);
		}
		catch(IllegalBlockSizeException | BadPaddingException e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}

		password.setData(decryptedCertPW);
	}


	private void loadKeyStore()
	{
		try
		{
			keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
			// load(null) initialises the Android keystore, which has to happen before any entry
			// lookup or key generation.
			keyStore.load(null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("키스토어 로딩에 실패했습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_KEYSTORE_LOADING.name(), FingerprintCertManager.ERRORCODE.ERROR_KEYSTORE_LOADING.getErrorCode());
		}
	}


	private void loadMasterKey()
	{
		KeyStore.Entry entry;

		try
		{
			// getEntry returns null when no key exists under the alias, as on first run. That case
			// and a non-secret-key entry both throw, and the constructor catches them as
			// RuntimeException.
			entry = keyStore.getEntry(KEY_STORE_ALIAS, null);
		}
		catch(NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("Couldn't get entry", 0);
		}

		if(entry == null)
			throw new KoscomFingerprintAuthException("Couldn't get entry", 0);

		if(!(entry instanceof KeyStore.SecretKeyEntry))
			throw new KoscomFingerprintAuthException("Unmatched entry", 0);

		masterSecretKey = ((KeyStore.SecretKeyEntry)entry).getSecretKey();
	}


	private void generateMasterKey()
	{
		byte[] iv = new byte[AES128_PADDING_LENGTH];
		random.nextBytes(iv);

		try
		{
			// The key is created inside AndroidKeyStore under KEY_STORE_ALIAS, so generateAll
			// reads it back through loadMasterKey instead of keeping a return value. Using the key
			// requires no user authentication.
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE_TYPE);
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_STORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).setAlgorithmParameterSpec(new IvParameterSpec(iv)).setUserAuthenticationRequired(false).setKeySize(AES128_PADDING_LENGTH * 8).build());
			keyGenerator.generateKey();
		}
		catch(NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
		}
	}


	private void generateEncCipher()
	{
		try
		{
			masterEncCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// No IV is supplied, so the cipher picks one itself; saveIV reads it from this cipher,
			// and the load path later reloads it from file.
			masterEncCipher.init(Cipher.ENCRYPT_MODE, masterSecretKey);
		}
		catch(NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e)
		{
			e.printStackTrace();
		}
	}


	private void saveIV()
	{
		byte[] iv = masterEncCipher.getIV();
		try
		{
			writeBinFile(ivFilePath, iv);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("IV 파일 저장에 실패했습니다", 0);
		}
	}


	private void generatePassword()
	{
		// The length is 144 + nextInt(128), in 144..271. For example, a draw of 5 gives 149 bytes,
		// which PKCS7 pads to 160 encrypted bytes.
		int pwdLength = PASSWORD_SIZE_MIN + random.nextInt(PASSWORD_SIZE_MAX - PASSWORD_SIZE_MIN);
		byte[] pwdBytes = new byte[pwdLength];
		random.nextBytes(pwdBytes);
		password.setData(pwdBytes);

		byte[] encryptedPassword = null;
		try
		{
			encryptedPassword = masterEncCipher.doFinal(pwdBytes);
			writeBinFile(passwordFilePath, encryptedPassword);
		}
		catch(IllegalBlockSizeException | BadPaddingException e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("인증서 패스워드 암호화에 실패했습니다", 0);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("인증서 패스워드 파일 저장에 실패했습니다", 0);
		}
		finally
		{
			// Overwrite the buffers so the secret does not linger in memory
			if(encryptedPassword != null)
				random.nextBytes(encryptedPassword);

			random.nextBytes(pwdBytes);
		}
	}


	private void generateAll()
	{
		Log.v(FingerprintCertManager.TAG, "Generate All");

		// Order matters: the key must exist before loadMasterKey can fetch it, and the encryption
		// cipher must be initialised before saveIV reads its IV. generatePassword encrypts with
		// that same cipher, so the saved IV matches the saved password. No decryption cipher is
		// built here, because the password is already in memory.
		loadKeyStore();

		generateMasterKey();
		loadMasterKey();
		generateEncCipher();
		saveIV();

		generatePassword();
	}


	private byte[] readBinFile(String filepath) throws IOException
	{
		FileInputStream fis = new FileInputStream(new File(filepath));

		// The whole file goes into one array sized from the channel length cast to int.
		int fileSize = (int)fis.getChannel().size();
		byte[] result = new byte[fileSize];
		fis.read(result);
		fis.close();

		return result;
	}


	private void writeBinFile(String filepath, byte[] bytes) throws IOException
	{
		// Creates or truncates the file, so each write replaces its previous content.
		FileOutputStream fos = new FileOutputStream(new File(filepath));
		fos.write(bytes);
		fos.flush();
		fos.close();
	}
}
