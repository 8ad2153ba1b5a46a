package com.elrilix.evidianauthenticator.device;

/**
 * 
 * Exception levée quand le déchiffrement d'une clé secrète que nous avions chiffrée échoue
 * 
 */

public class DecryptionException extends Exception {
	private static final long serialVersionUID = 6298142811446577638L;

}
