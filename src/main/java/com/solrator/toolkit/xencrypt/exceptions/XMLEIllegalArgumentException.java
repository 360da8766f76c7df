package com.solrator.toolkit.xencrypt.exceptions;

/**
 * Subclass of XMLERuntimeException thrown when an illegal argument
 * is passed to an XMLE method.
 */
public class XMLEIllegalArgumentException extends XMLERuntimeException {
        /**
         * Constructs an XMLEIllegalArgumentException with no
         * additional information.
         */
        public XMLEIllegalArgumentException() {
        }

        /**
         * Constructs an XMLEIllegalArgumentException which is re-thrown from a
         * specified Throwable.
         */
        public XMLEIllegalArgumentException(Throwable cause) {
                // Passes only the cause, leaving the message resolution to the superclass
                // constructor that takes a Throwable.
                super(cause);
        }

        /**
         * Constructs an XMLEIllegalArgumentException with the specified detail
         * message.
         */
        public XMLEIllegalArgumentException(String message) {
                // The string is passed on as literal message text and is not looked up as a bundle
                // key.
                super(message);
        }

        /**
         * Constructs an XMLEIllegalArgumentException which is re-thrown from a
         * specified Throwable, with the specified detail message.
         */
        public XMLEIllegalArgumentException(String message, Throwable cause) {
                // This two-String-shaped signature is told apart from (String, Object[]) only by
                // the static type of the second argument. A null literal passed as the second
                // argument is therefore ambiguous at compile time and needs a cast.
                super(message, cause);
        }

        /**
         * Constructs an XMLEIllegalArgumentException that looks up its
         * detail message in a locale-sensitive resource bundle using
         * the specified key and arguments.
         */
        public XMLEIllegalArgumentException(String key, Object[] arguments) {
                // The key is expected to be one of the entries in XMLEExceptionMessages, such as
                // "XMLEIllegalArgument.01", whose {0} placeholder takes arguments[0].
                super(key, arguments);
        }

        /**
         * Constructs an XMLEIllegalArgumentException which is re-thrown from a
         * specified Throwable, with an argument array
         * that is used in an intermediate lookup.
         */
        public XMLEIllegalArgumentException(String key, Object[] arguments,
                                            Throwable cause) {
                // Combines the keyed lookup with a wrapped cause. The cause is separate from the
                // arguments and does not fill any placeholder in the message.
                super(key, arguments, cause);
        }
}
