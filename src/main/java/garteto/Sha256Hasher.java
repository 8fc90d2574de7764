/*
 * Computes a SHA-256 digest of a byte array, printing the stack trace and returning null if the
 * digest cannot be made.
 */
package garteto;

import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class Sha256Hasher
{
  public static byte[] hash(byte[] data)
  {
    byte[] digest = null;
	// The provider is added on every call; adding a provider that is already installed has no
	// effect.
	Security.addProvider(new BouncyCastleProvider());
	
    try
    {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      messageDigest.reset();
      digest = messageDigest.digest(data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return digest;
  }
}
