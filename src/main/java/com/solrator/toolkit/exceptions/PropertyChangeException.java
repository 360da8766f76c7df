package com.solrator.toolkit.exceptions;

    /**
     * This exception type is for all property change exceptions.
     */
    public class PropertyChangeException extends PKCS7Exception {

        public PropertyChangeException() {
        }

        public PropertyChangeException( String msg ) {
            super( msg );
        }

        /**
         * The cause is stored by PKCS7Exception and exposed through getCause().
         */
        public PropertyChangeException( String msg, Exception e ) {
            super( msg, e );
        }
    }
