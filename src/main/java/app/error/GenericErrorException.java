/*
 * A checked exception that carries no message, code or other state.
 */
package app.error;

public final class GenericErrorException extends Exception {
}
