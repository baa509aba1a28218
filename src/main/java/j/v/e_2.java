package j.v;

/**
 * Base of the range helpers in f_2; it holds no members of its own.
 */
class e_2 {
}
