package garteto;

import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class Sha256Hasher
{
  /**
   * Returns the 32-byte SHA-256 digest of the input, or null if the digest fails.
   */
  public static byte[] hash(byte[] paramArrayOfByte)
  {
    Object localObject2;
    Object localObject1 = null;
	// Runs on every call. Once the provider is installed, later calls return -1 and change
	// nothing.
	Security.addProvider(new BouncyCastleProvider());
	
    try
    {
      localObject2 = MessageDigest.getInstance("SHA-256");
      ((MessageDigest)localObject2).reset();
      localObject1 = ((MessageDigest)localObject2).digest(paramArrayOfByte);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return (byte[]) localObject1;
  }
}
