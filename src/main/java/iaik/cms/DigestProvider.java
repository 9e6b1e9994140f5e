package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * Interface to implement custom digest providers.
 *
 */
interface DigestProvider {

   /**
    * Returns the hash value computed with the given hash algorithm.
    *  
    * @param algID The ID of the hash algorithm to use to create the hash.
    * @return The computed hash value.
    */
   byte[] getMessageDigest(AlgorithmID algID) throws NoSuchAlgorithmException;   
}
