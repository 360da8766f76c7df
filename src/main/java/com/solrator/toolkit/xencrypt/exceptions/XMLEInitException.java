package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Subclass of XMLEException thrown by XMLE when
 * it cannot be initialized properly.
 */
public class XMLEInitException extends XMLEException {

        /**
         * Create an XMLEInitException with no additional information.
         */
        public XMLEInitException() {
        }

        /**
         * Creates a XMLEInitException which re-thrown from a specified
         * Throwable.
         */
public XMLEInitException(Throwable cause) {
// Wraps an underlying failure, such as an I/O error while reading properties, and keeps it as the
// cause.
super(cause);
        }


        /**
         * Construct an XMLEInitException with the specified detail message.
         */
        public XMLEInitException(String message) {
                // The text given here is used verbatim and is not treated as a bundle key.
                super(message);
        }

        /**
         * Creates a XMLEInitException which re-thrown from a specified
         * Throwable and a specified detail mesage.
         */
        public XMLEInitException(String message, Throwable cause) {
                super(message, cause);
        }

        /**
         * Construct an XMLEInitException that looks up its
         * detail message in a locale-sensitive resource bundle using
         * the specified key and arguments.
         */
        public XMLEInitException(String key, Object[] arguments) {
                // Expected keys are the "XMLEInit.NN" entries. For example, "XMLEInit.02" with the
                // arguments {"alg"} reports that the Property with key "alg" was not found.
                super(key, arguments);
        }

        /**
         * Creates an XMLEInitException which re-thrown from a specified
         * Throwable, with an arguments array
         * that is used in an intermediate lookup.
         */
        public XMLEInitException(String key,
                                    Object[] arguments, Throwable cause) {
                // Argument order is key first, then arguments, then cause, which matches the
                // superclass constructor it forwards to.
                super(key, arguments, cause);
        }
}
