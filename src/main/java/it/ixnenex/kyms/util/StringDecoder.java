/*
 * Holds many small byte tables and one routine that turns any of them into a String. Each nested
 * class has a single static getEncodedBytes method that builds a new byte[] from constant XOR
 * expressions and returns it typed as Object. A caller passes that array to decodeXor, which XORs
 * byte i with i & 0x7F in place and then builds a String through the reflective String(byte[])
 * constructor. The tables share no state with each other or with decodeXor. The one ordering rule
 * is that an array is decoded exactly once after it is fetched, because decoding changes the array
 * itself.
 */
package it.ixnenex.kyms.util;

import java.lang.reflect.Constructor;

/**
 * Every member here is static: one decoding method plus nested classes that each wrap one table,
 * so the class is only ever used through its static members.
 */
public class StringDecoder {

   // Undoes the XOR of each byte with its index (low 7 bits) and builds a String from the result
   public static Object decodeXor ( Object encodedObj ) {
      // The cast runs before the try block. A non-byte[] argument fails here with
      // ClassCastException. A null argument passes the cast and fails on the length read below
      // with NullPointerException. Neither is wrapped in RuntimeException.
      byte[] encoded = (byte[]) encodedObj;
      // The length is read once. An empty array skips the loop and yields an empty String. The
      // loop writes back into the caller's array instead of a copy, so the caller's bytes hold
      // plain data after this call returns.
      for ( int i = 0, length = encoded.length; i < length; i++ ) {
         // The byte widens to int with sign extension, is XORed with a key from 0 to 127, and is
         // cut back to a byte. Only the low seven bits can change, so bit 7 of each byte passes
         // through untouched. Example: stored 0x41 at index 3 gives 0x41 ^ 3 = 0x42, and index 130
         // uses key 130 & 0x7F = 2. XOR undoes itself, so decoding the same array twice gives back
         // the encoded bytes.
         encoded[ i ] = (byte) ((int) encoded[ i ] ^ (i & 0x7F));
      }
      // Only the reflective String construction is inside the try. The XOR loop above cannot throw
      // checked exceptions and needs no handler.
      try {
         // Looks up the public String(byte[]) constructor. That constructor decodes with the
         // platform default charset, so the text built from bytes at or above 0x80 can vary
         // between platforms. Bytes below 0x80 map to the same characters in ASCII-compatible
         // charsets.
         Constructor<String> stringConstructor = String.class.getConstructor( byte[].class );
         // The cast to Object makes the whole array the single argument of the varargs newInstance
         // call. The resulting String owns its characters, so later changes to the array do not
         // affect it.
         return stringConstructor.newInstance( (Object) encoded );
      }
      catch ( Exception e ) {
         // Wraps the checked reflection exceptions (missing constructor, access, instantiation,
         // invocation) in an unchecked RuntimeException that keeps the cause. Callers need no
         // throws clause, but they get no typed exception to catch either.
         throw new RuntimeException( e );
      }
   }

   /**
    * Every other nested class refers back to this one for its layout: a static class with no
    * fields and one static getEncodedBytes method that returns a new array literal.
    */
   public static class DEVICE_KEY {
      /**
       * The return type is Object, not byte[], matching the Object parameter of decodeXor, so the
       * result can be passed straight through with no cast at the call site.
       */
      public static Object getEncodedBytes () {
         // Each element is a constant expression a ^ b that the compiler folds, so the stored byte
         // at index i is a ^ b, and after decodeXor it is a ^ b ^ (i & 0x7F). When both operands
         // are below 128 the result is too, so the byte cast keeps the value. This table has 18
         // entries, so keys 0 to 17 apply. A new array per call means an in-place decode never
         // corrupts a later fetch.
         return new byte[]{ (byte) (80 ^ 0x39),
               (byte) (77 ^ 0x3f),
               (byte) (51 ^ 0x73),
               (byte) (82 ^ 0x38),
               (byte) (45 ^ 0x45),
               (byte) (39 ^ 0x4e),
               (byte) (63 ^ 0x50),
               (byte) (122 ^ 0x13),
               (byte) (81 ^ 0x3e),
               (byte) (125 ^ 0x27),
               (byte) (31 ^ 0x60),
               (byte) (67 ^ 0x38),
               (byte) (56 ^ 0x44),
               (byte) (24 ^ 0x7a),
               (byte) (112 ^ 0xc),
               (byte) (115 ^ 8),
               (byte) (48 ^ 0x45),
               (byte) (84 ^ 0x21), };
      }
   }

   /**
    * Same layout and decoding rule as DEVICE_KEY. Entries are position-keyed, so their order
    * must be kept.
    */
   public static class SIGNATURE_FIELD {
      /**
       * Returns a new 13-element array on each call, so two callers that each decode their own
       * copy never see each other's changes.
       */
      public static Object getEncodedBytes () {
         // With 13 entries the keys run from 0 to 12. An entry inserted at index 5 would move the
         // eight entries after it onto keys one higher, and they would decode wrongly with no
         // error raised.
         return new byte[]{ (byte) (125 ^ 0xd),
               (byte) (90 ^ 0x2e),
               (byte) (75 ^ 0x3b),
               (byte) (49 ^ 0x51),
               (byte) (93 ^ 0x31),
               (byte) (72 ^ 0x2c),
               (byte) (47 ^ 0x5a),
               (byte) (67 ^ 0x21),
               (byte) (2 ^ 0x59),
               (byte) (67 ^ 0x3e),
               (byte) (64 ^ 0x2b),
               (byte) (92 ^ 0x23),
               (byte) (121 ^ 0x10), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Decode the fresh array from getEncodedBytes with decodeXor.
    */
   public static class PAYLOAD_FIELD {
      /**
       * Each call allocates again. Holding the returned array in a static field and decoding it on
       * every use would alternate between decoded and encoded text, because the XOR reverses
       * itself.
       */
      public static Object getEncodedBytes () {
         // Twelve entries, so keys 0 to 11 apply. Removing the final entry would change only the
         // last byte of the output, since every other entry keeps its index.
         return new byte[]{ (byte) (54 ^ 0x46),
               (byte) (33 ^ 0x55),
               (byte) (51 ^ 0x43),
               (byte) (105 ^ 9),
               (byte) (12 ^ 0x60),
               (byte) (101 ^ 1),
               (byte) (16 ^ 0x65),
               (byte) (125 ^ 0x1f),
               (byte) (105 ^ 0x35),
               (byte) (41 ^ 0x49),
               (byte) (44 ^ 0x4b),
               (byte) (2 ^ 0x6c), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class VERIFIER_CLASS {
      /**
       * The nine-entry table is small enough that every index is below 128, so decodeXor's mask
       * leaves each key equal to its index.
       */
      public static Object getEncodedBytes () {
         // Decoded byte at index i is the folded a ^ b value XOR i. For example, at index 8 a
         // stored value of 0x6A would become 0x62. The output String is built from nine bytes. Its
         // character count equals nine only if the platform charset maps each byte to one
         // character.
         return new byte[]{ (byte) (126 ^ 0xe),
               (byte) (95 ^ 0x2c),
               (byte) (93 ^ 0x30),
               (byte) (9 ^ 0x6e),
               (byte) (119 ^ 6),
               (byte) (84 ^ 0x32),
               (byte) (106 ^ 0x18),
               (byte) (105 ^ 0x27),
               (byte) (120 ^ 0x14), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class STATUS_FIELD {
      /**
       * Same contract as the tables above: no argument, a new array per call, and no shared state,
       * so concurrent callers each get an independent array to decode.
       */
      public static Object getEncodedBytes () {
         // Seven entries, using keys 0 through 6. Index 0 always has key 0, so the first entry's
         // folded value is already its decoded byte.
         return new byte[]{ (byte) (13 ^ 0x62),
               (byte) (102 ^ 0x15),
               (byte) (72 ^ 0x2e),
               (byte) (79 ^ 0x29),
               (byte) (58 ^ 0x4c),
               (byte) (16 ^ 0x5c),
               (byte) (49 ^ 0x53), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Its table is short, so only keys 0 to 5 are used.
    */
   public static class FLAG_GETTER {
      /**
       * Returns the six-entry table as Object. Passing anything other than this result type to
       * decodeXor fails at its cast rather than inside the try.
       */
      public static Object getEncodedBytes () {
         // Each line folds to one byte at compile time, so no XOR runs when the method is called.
         // The work here is only allocating and filling six slots.
         return new byte[]{ (byte) (119 ^ 0x18),
               (byte) (51 ^ 0x42),
               (byte) (16 ^ 0x66),
               (byte) (121 ^ 0x33),
               (byte) (16 ^ 0x7a),
               (byte) (65 ^ 0x30), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class TIMESTAMP_GETTER {
      /**
       * The seven-entry table goes through the same in-place pass. After decodeXor returns, the
       * array the caller holds contains the plain bytes, not the encoded ones.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 6 apply in order. Swapping two neighbouring lines would not only swap two
         // output bytes but also XOR each with the other's key, flipping bit 0 in both.
         return new byte[]{ (byte) (29 ^ 0x72),
               (byte) (13 ^ 0x7c),
               (byte) (62 ^ 0x48),
               (byte) (81 ^ 0x1e),
               (byte) (26 ^ 0x71),
               (byte) (123 ^ 0x10),
               (byte) (72 ^ 0x29), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class FIELD_GETTER {
      /**
       * Nine entries per call. A caller that needs both the encoded and decoded forms must clone
       * the array before handing it to decodeXor, because the decode overwrites it.
       */
      public static Object getEncodedBytes () {
         // Indexes 0 to 8 give keys 0 to 8. The highest key here, 8, can only flip bit 3, so each
         // decoded byte differs from its folded value in at most bits 0 to 3.
         return new byte[]{ (byte) (102 ^ 9),
               (byte) (122 ^ 0xb),
               (byte) (114 ^ 4),
               (byte) (81 ^ 1),
               (byte) (3 ^ 0x73),
               (byte) (101 ^ 0x12),
               (byte) (72 ^ 0x27),
               (byte) (56 ^ 0x51),
               (byte) (119 ^ 0x18), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed, so their order must be kept.
    */
   public static class SERIAL_NUMBER_KEY {
      /**
       * Like every table in this class, nothing is cached: the literal is rebuilt on each call,
       * which is what lets decodeXor mutate its input freely.
       */
      public static Object getEncodedBytes () {
         // Nineteen entries, so keys 0 to 18 apply. Keys 16 to 18 set bit 4, so the last three
         // entries can differ from their folded values in bits 0 to 4.
         return new byte[]{ (byte) (1 ^ 0x6e),
               (byte) (9 ^ 0x7a),
               (byte) (73 ^ 0x2c),
               (byte) (125 ^ 0x50),
               (byte) (75 ^ 0x25),
               (byte) (94 ^ 0x28),
               (byte) (124 ^ 0x15),
               (byte) (71 ^ 0x2e),
               (byte) (59 ^ 0x1d),
               (byte) (44 ^ 0x6f),
               (byte) (107 ^ 0x32),
               (byte) (32 ^ 0x64),
               (byte) (94 ^ 0x1c),
               (byte) (92 ^ 0x1e),
               (byte) (94 ^ 0x32),
               (byte) (48 ^ 0x55),
               (byte) (107 ^ 0x1e),
               (byte) (124 ^ 0xe),
               (byte) (26 ^ 0x7c), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class DEVICE_KEY_FIELD {
      /**
       * One of the longer tables outside the wrapping one, at 22 entries. All indexes are still
       * below 128, so the mask in decodeXor has no effect on its keys.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 21. As a worked case, index 21 is 0x15, so a folded value of 0x70 there would
         // decode to 0x70 ^ 0x15 = 0x65.
         return new byte[]{ (byte) (1 ^ 0x6e),
               (byte) (69 ^ 0x36),
               (byte) (59 ^ 0x5e),
               (byte) (104 ^ 0x45),
               (byte) (23 ^ 0x79),
               (byte) (101 ^ 0x13),
               (byte) (83 ^ 0x3a),
               (byte) (15 ^ 0x66),
               (byte) (46 ^ 8),
               (byte) (49 ^ 0x72),
               (byte) (51 ^ 0x6a),
               (byte) (12 ^ 0x48),
               (byte) (89 ^ 0x1b),
               (byte) (27 ^ 0x53),
               (byte) (50 ^ 0x44),
               (byte) (35 ^ 0x4f),
               (byte) (45 ^ 0x58),
               (byte) (98 ^ 3),
               (byte) (80 ^ 0x36),
               (byte) (55 ^ 0x4d),
               (byte) (1 ^ 0x7a),
               (byte) (52 ^ 0x4f), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class TIMESTAMP_KEY {
      /**
       * Twenty entries per call. The method takes no input, so its result is the same sequence
       * every time, differing only in array identity.
       */
      public static Object getEncodedBytes () {
         // Indexes 0 to 19 supply the keys. Trimming or padding the table changes the String's
         // length but leaves the bytes before the edit unchanged, since their indexes do not move.
         return new byte[]{ (byte) (55 ^ 0x7e),
               (byte) (105 ^ 0x26),
               (byte) (56 ^ 0x7b),
               (byte) (122 ^ 0x29),
               (byte) (16 ^ 0x44),
               (byte) (65 ^ 0x1b),
               (byte) (3 ^ 0x41),
               (byte) (56 ^ 0x7e),
               (byte) (112 ^ 0x2c),
               (byte) (89 ^ 0x11),
               (byte) (11 ^ 0x5e),
               (byte) (13 ^ 0x55),
               (byte) (97 ^ 0x24),
               (byte) (98 ^ 0x28),
               (byte) (82 ^ 0x12),
               (byte) (88 ^ 0x16),
               (byte) (102 ^ 0x22),
               (byte) (121 ^ 0x3d),
               (byte) (3 ^ 0x43),
               (byte) (99 ^ 0x35), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class ENABLED_FLAG_KEY {
      /**
       * Each call returns a separate 19-element array, so one caller decoding in place cannot
       * leave another caller with half-decoded bytes.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 18 in order. Index 16 is the first with key 0x10, so from there on bit 4 is
         // toggled as well.
         return new byte[]{ (byte) (49 ^ 0x78),
               (byte) (119 ^ 0x38),
               (byte) (81 ^ 0x12),
               (byte) (122 ^ 0x29),
               (byte) (18 ^ 0x46),
               (byte) (39 ^ 0x7d),
               (byte) (61 ^ 0x6b),
               (byte) (101 ^ 0x37),
               (byte) (18 ^ 0x48),
               (byte) (9 ^ 0x43),
               (byte) (59 ^ 0x79),
               (byte) (82 ^ 0x18),
               (byte) (64 ^ 0x1f),
               (byte) (100 ^ 0x2c),
               (byte) (18 ^ 0x43),
               (byte) (28 ^ 0x57),
               (byte) (60 ^ 0x6d),
               (byte) (47 ^ 0x6a),
               (byte) (82 ^ 1), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Decode with decodeXor.
    */
   public static class INSTANCE_KEY {
      /**
       * Nine-entry table, handled exactly like the others: the caller fetches it and passes it
       * once to decodeXor.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 8 apply. A second decodeXor call on the same array would XOR with the same
         // keys again and restore these folded values exactly.
         return new byte[]{ (byte) (40 ^ 0x4f),
               (byte) (44 ^ 0x48),
               (byte) (21 ^ 0x63),
               (byte) (116 ^ 0x32),
               (byte) (11 ^ 0x77),
               (byte) (73 ^ 0x38),
               (byte) (78 ^ 0x3a),
               (byte) (53 ^ 0x53),
               (byte) (39 ^ 0x5c), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class TOKEN_FIELD {
      /**
       * Ten entries on each call. The declared return type is Object, so calling code cannot index
       * into it without first casting to byte[].
       */
      public static Object getEncodedBytes () {
         // Indexes 0 to 9 give keys 0 to 9. With keys below 16, only the low four bits of each
         // folded value can change.
         return new byte[]{ (byte) (84 ^ 0x16),
               (byte) (8 ^ 0x5c),
               (byte) (45 ^ 0x76),
               (byte) (107 ^ 0x37),
               (byte) (72 ^ 5),
               (byte) (25 ^ 0x52),
               (byte) (60 ^ 0x6e),
               (byte) (124 ^ 0x3e),
               (byte) (121 ^ 0x3f),
               (byte) (85 ^ 8), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class SERIAL_NUMBERS_FIELD {
      /**
       * Thirteen entries. The array length alone sets how many bytes the resulting String is built
       * from, because decodeXor neither trims nor stops at a zero byte.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 12. Because decodeXor does not stop at a zero byte, a folded value equal to
         // its own index would decode to 0 and stay in the String as a NUL character.
         return new byte[]{ (byte) (49 ^ 0x56),
               (byte) (81 ^ 0x35),
               (byte) (19 ^ 0x65),
               (byte) (84 ^ 7),
               (byte) (52 ^ 0x51),
               (byte) (28 ^ 0x6b),
               (byte) (114 ^ 0x17),
               (byte) (15 ^ 0x6d),
               (byte) (98 ^ 6),
               (byte) (108 ^ 4),
               (byte) (79 ^ 0x27),
               (byte) (19 ^ 0x74),
               (byte) (98 ^ 0xb), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Its table is under 128 entries, so every byte gets a distinct
    * key equal to its index.
    */
   public static class SIGNATURES_FIELD {
      /**
       * At 48 entries this is among the longer short tables. The keys stay equal to the indexes,
       * and the highest key is 47.
       */
      public static Object getEncodedBytes () {
         // Keys 32 to 47 on the last sixteen entries set bit 5. A decoded byte there can differ
         // from its folded value in bits 0 to 5.
         return new byte[]{ (byte) (84 ^ 0x35),
               (byte) (54 ^ 0x59),
               (byte) (60 ^ 0x5a),
               (byte) (123 ^ 0xa),
               (byte) (0 ^ 0x6b),
               (byte) (8 ^ 0x64),
               (byte) (113 ^ 0x13),
               (byte) (110 ^ 0x47),
               (byte) (13 ^ 0x66),
               (byte) (103 ^ 1),
               (byte) (24 ^ 0x7c),
               (byte) (1 ^ 0x7e),
               (byte) (90 ^ 0x33),
               (byte) (52 ^ 0x57),
               (byte) (15 ^ 0x75),
               (byte) (108 ^ 0x4d),
               (byte) (92 ^ 5),
               (byte) (41 ^ 0x56),
               (byte) (79 ^ 0x29),
               (byte) (124 ^ 0xa),
               (byte) (25 ^ 0x63),
               (byte) (6 ^ 0x67),
               (byte) (72 ^ 0xd),
               (byte) (38 ^ 0x54),
               (byte) (42 ^ 0x5c),
               (byte) (36 ^ 0x59),
               (byte) (123 ^ 4),
               (byte) (71 ^ 0x2e),
               (byte) (106 ^ 0x52),
               (byte) (95 ^ 0x11),
               (byte) (57 ^ 0x42),
               (byte) (75 ^ 0x3a),
               (byte) (31 ^ 0x5b),
               (byte) (31 ^ 0x77),
               (byte) (121 ^ 0x35),
               (byte) (101 ^ 0x32),
               (byte) (38 ^ 0x67),
               (byte) (109 ^ 0x26),
               (byte) (99 ^ 0x31),
               (byte) (24 ^ 0x7a),
               (byte) (6 ^ 0x56),
               (byte) (1 ^ 0x4b),
               (byte) (10 ^ 0x45),
               (byte) (16 ^ 0x4b),
               (byte) (123 ^ 0x23),
               (byte) (85 ^ 0x11),
               (byte) (120 ^ 0x39),
               (byte) (90 ^ 0x1b), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class BODIES_FIELD {
      /**
       * Twenty-five entries built afresh per call. As with every table here, the method holds no
       * state and reads no state.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 24 apply. Index 24 is 0x18, so the last entry's decoded value is its folded
         // value with bits 3 and 4 toggled.
         return new byte[]{ (byte) (106 ^ 0xb),
               (byte) (115 ^ 0x1c),
               (byte) (44 ^ 0x4a),
               (byte) (13 ^ 0x7c),
               (byte) (10 ^ 0x61),
               (byte) (113 ^ 0x1d),
               (byte) (22 ^ 0x74),
               (byte) (112 ^ 0x59),
               (byte) (1 ^ 0x68),
               (byte) (58 ^ 0x43),
               (byte) (34 ^ 0x58),
               (byte) (99 ^ 0x46),
               (byte) (45 ^ 0x71),
               (byte) (65 ^ 0x29),
               (byte) (33 ^ 0x41),
               (byte) (63 ^ 0x54),
               (byte) (99 ^ 0x1a),
               (byte) (119 ^ 8),
               (byte) (104 ^ 0x1d),
               (byte) (62 ^ 0x64),
               (byte) (24 ^ 0x62),
               (byte) (12 ^ 0x6d),
               (byte) (79 ^ 0x3c),
               (byte) (111 ^ 0x16),
               (byte) (31 ^ 0x73), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant18 {
      /**
       * Twenty-eight entries. The table shares decodeXor with all the others, so any change to the
       * decoding rule must keep this table decoding the same way.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 27. A folded value of 0x75 at index 27 (0x1B) would decode to 0x75 ^ 0x1B =
         // 0x6E, which shows how the same folded byte decodes differently at each position.
         return new byte[]{ (byte) (40 ^ 0x49),
               (byte) (29 ^ 0x72),
               (byte) (51 ^ 0x55),
               (byte) (110 ^ 0x1f),
               (byte) (104 ^ 3),
               (byte) (20 ^ 0x78),
               (byte) (15 ^ 0x6d),
               (byte) (7 ^ 0x2e),
               (byte) (75 ^ 0x20),
               (byte) (5 ^ 0x63),
               (byte) (7 ^ 0x63),
               (byte) (68 ^ 0x3b),
               (byte) (87 ^ 0x3e),
               (byte) (34 ^ 0x41),
               (byte) (8 ^ 0x72),
               (byte) (94 ^ 0x7f),
               (byte) (16 ^ 0x49),
               (byte) (120 ^ 7),
               (byte) (99 ^ 5),
               (byte) (87 ^ 0x21),
               (byte) (126 ^ 4),
               (byte) (87 ^ 0x36),
               (byte) (88 ^ 0x1d),
               (byte) (10 ^ 0x78),
               (byte) (75 ^ 0x3d),
               (byte) (49 ^ 0x4c),
               (byte) (44 ^ 0x53),
               (byte) (127 ^ 0x16), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant19 {
      /**
       * A 26-entry table returned as a new Object on each call, with no argument and no failure
       * path.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 25. Moving an entry to a new index changes its key, so entries cannot be
         // reordered without recomputing their right-hand operands.
         return new byte[]{ (byte) (62 ^ 0x4d),
               (byte) (101 ^ 0x10),
               (byte) (84 ^ 0x37),
               (byte) (41 ^ 0x58),
               (byte) (8 ^ 0x78),
               (byte) (103 ^ 0x2b),
               (byte) (10 ^ 0x62),
               (byte) (96 ^ 0x13),
               (byte) (61 ^ 0x50),
               (byte) (0 ^ 0x67),
               (byte) (106 ^ 0x14),
               (byte) (81 ^ 9),
               (byte) (3 ^ 0x6a),
               (byte) (98 ^ 1),
               (byte) (2 ^ 0x68),
               (byte) (123 ^ 0x11),
               (byte) (63 ^ 0x5d),
               (byte) (13 ^ 0x5a),
               (byte) (31 ^ 0x62),
               (byte) (14 ^ 0x6f),
               (byte) (13 ^ 0x4b),
               (byte) (89 ^ 0x29),
               (byte) (60 ^ 0x59),
               (byte) (35 ^ 0x41),
               (byte) (126 ^ 0xa),
               (byte) (11 ^ 0x66), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Decode with decodeXor.
    */
   public static class XorConstant20 {
      /**
       * Twenty entries. As with the other tables, the returned array belongs to the caller, who
       * may decode it once and then drop it.
       */
      public static Object getEncodedBytes () {
         // Indexes 0 to 19 are the keys. At index 0 the decoded byte equals the folded value,
         // since XOR with 0 changes nothing.
         return new byte[]{ (byte) (2 ^ 0x63),
               (byte) (45 ^ 0x42),
               (byte) (0 ^ 0x66),
               (byte) (88 ^ 0x29),
               (byte) (122 ^ 0x11),
               (byte) (18 ^ 0x7e),
               (byte) (43 ^ 0x49),
               (byte) (111 ^ 0x46),
               (byte) (95 ^ 0x36),
               (byte) (26 ^ 0x63),
               (byte) (127 ^ 5),
               (byte) (85 ^ 0x70),
               (byte) (69 ^ 8),
               (byte) (24 ^ 0x76),
               (byte) (1 ^ 0x7b),
               (byte) (64 ^ 0x26),
               (byte) (3 ^ 0x65),
               (byte) (95 ^ 0x27),
               (byte) (64 ^ 0x26),
               (byte) (95 ^ 0x35), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant21 {
      /**
       * Fifteen entries per call, decoded by the same single pass as every other table in this
       * class.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 14. The highest key, 14 or 0x0E, touches only bits 1 to 3, and bit 0 changes
         // only on odd indexes.
         return new byte[]{ (byte) (41 ^ 0x4e),
               (byte) (70 ^ 0x22),
               (byte) (125 ^ 0xb),
               (byte) (90 ^ 0x10),
               (byte) (67 ^ 0x29),
               (byte) (62 ^ 0x4f),
               (byte) (40 ^ 0x4b),
               (byte) (95 ^ 0x36),
               (byte) (90 ^ 0x26),
               (byte) (87 ^ 0xd),
               (byte) (115 ^ 0x1c),
               (byte) (94 ^ 0x3b),
               (byte) (60 ^ 0x54),
               (byte) (79 ^ 0x27),
               (byte) (54 ^ 0x4a), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant22 {
      /**
       * Twelve entries. Fetching the table twice gives two arrays that hold equal values but are
       * not the same object.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 11 apply. Because XOR is its own inverse, decoded = folded ^ i and folded =
         // decoded ^ i describe the same relationship in either direction.
         return new byte[]{ (byte) (112 ^ 0x17),
               (byte) (120 ^ 0x1c),
               (byte) (18 ^ 0x64),
               (byte) (12 ^ 0x4d),
               (byte) (97 ^ 0x10),
               (byte) (85 ^ 0x29),
               (byte) (95 ^ 0x10),
               (byte) (7 ^ 0x6e),
               (byte) (42 ^ 0x56),
               (byte) (123 ^ 0x17),
               (byte) (58 ^ 0x5e),
               (byte) (56 ^ 0x47), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant23 {
      /**
       * Thirteen-entry table, following the common layout of no fields and one static factory
       * method.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 12 apply. Odd indexes flip bit 0 and even ones leave it alone, so bit 0 of
         // each decoded byte depends on the parity of its position.
         return new byte[]{ (byte) (92 ^ 0x29),
               (byte) (119 ^ 0x18),
               (byte) (76 ^ 0x2c),
               (byte) (48 ^ 0x5a),
               (byte) (52 ^ 0x5e),
               (byte) (74 ^ 0x2b),
               (byte) (93 ^ 8),
               (byte) (89 ^ 0x3b),
               (byte) (37 ^ 0x5f),
               (byte) (22 ^ 0x69),
               (byte) (117 ^ 0x16),
               (byte) (115 ^ 0x1b),
               (byte) (93 ^ 0x34), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed, so their order must be kept.
    */
   public static class XorConstant24 {
      /**
       * Thirty-four entries, the largest table before the wrapping one that follows.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 33. Only indexes 32 and 33 reach bit 5. Index 33 (0x21) flips bits 0 and 5 of
         // its folded value.
         return new byte[]{ (byte) (56 ^ 0x52),
               (byte) (4 ^ 0x64),
               (byte) (90 ^ 0x2e),
               (byte) (47 ^ 0x4d),
               (byte) (30 ^ 0x34),
               (byte) (6 ^ 0x6f),
               (byte) (82 ^ 0x35),
               (byte) (4 ^ 0x6d),
               (byte) (5 ^ 0x6a),
               (byte) (78 ^ 0x69),
               (byte) (124 ^ 0x3f),
               (byte) (60 ^ 0x5b),
               (byte) (38 ^ 0x46),
               (byte) (24 ^ 0x70),
               (byte) (21 ^ 0x7c),
               (byte) (1 ^ 0x6f),
               (byte) (80 ^ 0x2c),
               (byte) (8 ^ 0x58),
               (byte) (29 ^ 0x7d),
               (byte) (112 ^ 4),
               (byte) (112 ^ 0x11),
               (byte) (96 ^ 0x18),
               (byte) (108 ^ 0x1f),
               (byte) (99 ^ 0x1a),
               (byte) (6 ^ 0x6a),
               (byte) (105 ^ 0x35),
               (byte) (97 ^ 3),
               (byte) (74 ^ 0x32),
               (byte) (57 ^ 0x40),
               (byte) (117 ^ 0x18),
               (byte) (86 ^ 0x3c),
               (byte) (42 ^ 0x5c),
               (byte) (1 ^ 0x4e),
               (byte) (11 ^ 0x44), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, but this table has far more than 128 entries, so the index key
    * wraps several times. Entries at indexes 0, 128 and 256 all use key 0, entries at 1, 129 and
    * 257 all use key 1, and so on. Any change to the key mask in decodeXor changes every byte from
    * index 128 onward here.
    */
   public static class XorConstant25 {
      /**
       * The only table here long enough for decodeXor's key mask to matter. Its length decides how
       * many times the key sequence repeats.
       */
      public static Object getEncodedBytes () {
         // 392 entries: three full passes of keys 0 to 127 cover indexes 0 to 383, and indexes 384
         // to 391 use keys 0 to 7 again. As a check, 390 & 0x7F = 390 - 384 = 6. Inserting one
         // entry near the start would move the entries after it onto new keys across all four
         // passes.
         return new byte[]{ (byte) (45 ^ 0x60),
               (byte) (53 ^ 0x7d),
               (byte) (15 ^ 0x44),
               (byte) (8 ^ 0x49),
               (byte) (73 ^ 4),
               (byte) (117 ^ 0x1a),
               (byte) (76 ^ 0xb),
               (byte) (81 ^ 0x18),
               (byte) (100 ^ 0x2e),
               (byte) (126 ^ 0x10),
               (byte) (59 ^ 0x5a),
               (byte) (49 ^ 0x4b),
               (byte) (63 ^ 0x5b),
               (byte) (77 ^ 0x2b),
               (byte) (78 ^ 0x29),
               (byte) (108 ^ 0x24),
               (byte) (97 ^ 0x48),
               (byte) (1 ^ 0x67),
               (byte) (21 ^ 0x37),
               (byte) (35 ^ 0x72),
               (byte) (7 ^ 0x52),
               (byte) (20 ^ 0x50),
               (byte) (84 ^ 7),
               (byte) (117 ^ 0x24),
               (byte) (15 ^ 0x56),
               (byte) (98 ^ 0x3a),
               (byte) (108 ^ 0x39),
               (byte) (98 ^ 0x3a),
               (byte) (0 ^ 0x5d),
               (byte) (104 ^ 0x24),
               (byte) (58 ^ 0x1c),
               (byte) (121 ^ 0x27),
               (byte) (104 ^ 5),
               (byte) (121 ^ 0x11),
               (byte) (95 ^ 0x34),
               (byte) (11 ^ 0x6a),
               (byte) (26 ^ 0x7d),
               (byte) (20 ^ 0x56),
               (byte) (90 ^ 0x37),
               (byte) (122 ^ 0x1e),
               (byte) (110 ^ 7),
               (byte) (112 ^ 8),
               (byte) (29 ^ 0x72),
               (byte) (92 ^ 0x36),
               (byte) (21 ^ 0x48),
               (byte) (72 ^ 7),
               (byte) (123 ^ 0x1c),
               (byte) (21 ^ 0x57),
               (byte) (31 ^ 0x48),
               (byte) (104 ^ 0x2c),
               (byte) (86 ^ 0x30),
               (byte) (31 ^ 0x65),
               (byte) (126 ^ 0x27),
               (byte) (110 ^ 0x2a),
               (byte) (124 ^ 0x3d),
               (byte) (107 ^ 0x1a),
               (byte) (121 ^ 0x71),
               (byte) (86 ^ 0x3f),
               (byte) (11 ^ 6),
               (byte) (31 ^ 0x6a),
               (byte) (112 ^ 0x7e),
               (byte) (73 ^ 0x3a),
               (byte) (49 ^ 0x63),
               (byte) (98 ^ 0x3c),
               (byte) (117 ^ 7),
               (byte) (88 ^ 0x2f),
               (byte) (126 ^ 9),
               (byte) (95 ^ 0x64),
               (byte) (76 ^ 0x4c),
               (byte) (47 ^ 0x3a),
               (byte) (113 ^ 0x53),
               (byte) (95 ^ 0x5f),
               (byte) (105 ^ 0x14),
               (byte) (20 ^ 9),
               (byte) (118 ^ 0x4b),
               (byte) (1 ^ 0x7c),
               (byte) (5 ^ 0x2d),
               (byte) (74 ^ 0x40),
               (byte) (116 ^ 0xa),
               (byte) (83 ^ 0x72),
               (byte) (127 ^ 0x4d),
               (byte) (63 ^ 0x3c),
               (byte) (26 ^ 0x3b),
               (byte) (96 ^ 0x61),
               (byte) (117 ^ 0x18),
               (byte) (103 ^ 0x7e),
               (byte) (110 ^ 0x6b),
               (byte) (62 ^ 5),
               (byte) (108 ^ 0x62),
               (byte) (109 ^ 0x47),
               (byte) (47 ^ 5),
               (byte) (30 ^ 3),
               (byte) (45 ^ 0x12),
               (byte) (81 ^ 0x76),
               (byte) (126 ^ 0x42),
               (byte) (52 ^ 0x27),
               (byte) (63 ^ 0x15),
               (byte) (84 ^ 0x54),
               (byte) (41 ^ 0xa),
               (byte) (19 ^ 0x42),
               (byte) (122 ^ 0x72),
               (byte) (29 ^ 0x35),
               (byte) (46 ^ 7),
               (byte) (45 ^ 0x73),
               (byte) (4 ^ 0x43),
               (byte) (48 ^ 0x32),
               (byte) (49 ^ 0x29),
               (byte) (117 ^ 0x76),
               (byte) (43 ^ 0xd),
               (byte) (93 ^ 0x69),
               (byte) (109 ^ 0x6e),
               (byte) (69 ^ 0x60),
               (byte) (68 ^ 0x1b),
               (byte) (30 ^ 0x40),
               (byte) (1 ^ 0x4a),
               (byte) (33 ^ 0x6b),
               (byte) (67 ^ 0x67),
               (byte) (79 ^ 0x40),
               (byte) (114 ^ 0x76),
               (byte) (44 ^ 0x6b),
               (byte) (18 ^ 0x2e),
               (byte) (89 ^ 0x58),
               (byte) (42 ^ 2),
               (byte) (35 ^ 0x39),
               (byte) (28 ^ 0x10),
               (byte) (0 ^ 0x24),
               (byte) (110 ^ 0x56),
               (byte) (55 ^ 0x1e),
               (byte) (47 ^ 0x45),
               (byte) (48 ^ 0x67),
               (byte) (124 ^ 0x2d),
               (byte) (91 ^ 0x3f),
               (byte) (32 ^ 0x51),
               (byte) (32 ^ 0x51),
               (byte) (51 ^ 0x61),
               (byte) (68 ^ 0x14),
               (byte) (17 ^ 0x4b),
               (byte) (100 ^ 0x3e),
               (byte) (115 ^ 9),
               (byte) (89 ^ 0x1f),
               (byte) (78 ^ 0x26),
               (byte) (30 ^ 0x79),
               (byte) (75 ^ 0x1d),
               (byte) (27 ^ 0x78),
               (byte) (37 ^ 0x5d),
               (byte) (8 ^ 0x6c),
               (byte) (23 ^ 0x4e),
               (byte) (89 ^ 0xe),
               (byte) (36 ^ 0x77),
               (byte) (93 ^ 0x3a),
               (byte) (90 ^ 0x1b),
               (byte) (92 ^ 0x7e),
               (byte) (63 ^ 0x52),
               (byte) (21 ^ 0x61),
               (byte) (10 ^ 0x55),
               (byte) (15 ^ 0x62),
               (byte) (44 ^ 0x62),
               (byte) (13 ^ 0x24),
               (byte) (22 ^ 0x6b),
               (byte) (46 ^ 0x41),
               (byte) (126 ^ 0x6a),
               (byte) (23 ^ 3),
               (byte) (83 ^ 0x48),
               (byte) (61 ^ 0x68),
               (byte) (79 ^ 0x24),
               (byte) (9 ^ 0x1c),
               (byte) (102 ^ 0x28),
               (byte) (57 ^ 0x49),
               (byte) (94 ^ 0x15),
               (byte) (37 ^ 0x5b),
               (byte) (5 ^ 0x4d),
               (byte) (86 ^ 0x25),
               (byte) (34 ^ 0x7f),
               (byte) (51 ^ 0x55),
               (byte) (48 ^ 0x58),
               (byte) (117 ^ 0x37),
               (byte) (80 ^ 0xe),
               (byte) (55 ^ 0x3f),
               (byte) (116 ^ 0x71),
               (byte) (71 ^ 0x20),
               (byte) (47 ^ 0x29),
               (byte) (98 ^ 7),
               (byte) (38 ^ 0x51),
               (byte) (116 ^ 2),
               (byte) (120 ^ 0x15),
               (byte) (115 ^ 0x3a),
               (byte) (106 ^ 0x26),
               (byte) (73 ^ 0x26),
               (byte) (69 ^ 0xe),
               (byte) (98 ^ 0x29),
               (byte) (14 ^ 0x47),
               (byte) (99 ^ 0x2e),
               (byte) (40 ^ 0x5b),
               (byte) (127 ^ 0x51),
               (byte) (22 ^ 0x39),
               (byte) (81 ^ 0x60),
               (byte) (105 ^ 0x19),
               (byte) (57 ^ 0x3e),
               (byte) (100 ^ 0x7b),
               (byte) (57 ^ 0x39),
               (byte) (30 ^ 0x34),
               (byte) (121 ^ 8),
               (byte) (115 ^ 0x4a),
               (byte) (44 ^ 0x37),
               (byte) (81 ^ 0x5b),
               (byte) (91 ^ 0x6e),
               (byte) (85 ^ 0x2b),
               (byte) (116 ^ 0x7f),
               (byte) (26 ^ 0x3e),
               (byte) (24 ^ 0x25),
               (byte) (117 ^ 0x61),
               (byte) (48 ^ 9),
               (byte) (63 ^ 0x5f),
               (byte) (122 ^ 0x77),
               (byte) (106 ^ 0x57),
               (byte) (53 ^ 0x37),
               (byte) (75 ^ 0x78),
               (byte) (76 ^ 0x27),
               (byte) (19 ^ 0x2e),
               (byte) (32 ^ 0x12),
               (byte) (71 ^ 0x6b),
               (byte) (88 ^ 0x50),
               (byte) (120 ^ 0x74),
               (byte) (53 ^ 0x32),
               (byte) (108 ^ 0x45),
               (byte) (88 ^ 0x4e),
               (byte) (45 ^ 0x1e),
               (byte) (50 ^ 8),
               (byte) (89 ^ 4),
               (byte) (111 ^ 0x7e),
               (byte) (66 ^ 0x7e),
               (byte) (70 ^ 0xe),
               (byte) (126 ^ 0x75),
               (byte) (11 ^ 0x55),
               (byte) (3 ^ 0x42),
               (byte) (39 ^ 0x74),
               (byte) (7 ^ 0x26),
               (byte) (6 ^ 0x25),
               (byte) (59 ^ 3),
               (byte) (86 ^ 0x7d),
               (byte) (72 ^ 0x5c),
               (byte) (23 ^ 0x29),
               (byte) (4 ^ 0x4e),
               (byte) (123 ^ 0x67),
               (byte) (31 ^ 0),
               (byte) (37 ^ 0x3c),
               (byte) (70 ^ 0x43),
               (byte) (107 ^ 0x33),
               (byte) (100 ^ 0x65),
               (byte) (53 ^ 0xd),
               (byte) (57 ^ 0x3b),
               (byte) (26 ^ 0x19),
               (byte) (107 ^ 0x73),
               (byte) (94 ^ 0x68),
               (byte) (57 ^ 0x28),
               (byte) (6 ^ 0x35),
               (byte) (113 ^ 0x35),
               (byte) (38 ^ 0x6f),
               (byte) (55 ^ 0x7e),
               (byte) (87 ^ 0x7b),
               (byte) (63 ^ 0x62),
               (byte) (80 ^ 0x2d),
               (byte) (26 ^ 0x4f),
               (byte) (38 ^ 0x69),
               (byte) (102 ^ 0xf),
               (byte) (65 ^ 0x67),
               (byte) (99 ^ 0x5b),
               (byte) (120 ^ 0x1d),
               (byte) (24 ^ 0x26),
               (byte) (127 ^ 0x17),
               (byte) (45 ^ 0x49),
               (byte) (122 ^ 0x46),
               (byte) (16 ^ 0x59),
               (byte) (102 ^ 0x15),
               (byte) (68 ^ 0x19),
               (byte) (60 ^ 0x44),
               (byte) (48 ^ 0x51),
               (byte) (0 ^ 0x26),
               (byte) (57 ^ 0x66),
               (byte) (120 ^ 0x5c),
               (byte) (69 ^ 9),
               (byte) (87 ^ 0x2f),
               (byte) (68 ^ 0x36),
               (byte) (79 ^ 0x1a),
               (byte) (86 ^ 0x78),
               (byte) (10 ^ 0x47),
               (byte) (125 ^ 0x31),
               (byte) (102 ^ 0x23),
               (byte) (97 ^ 0x2b),
               (byte) (96 ^ 0xe),
               (byte) (0 ^ 0x78),
               (byte) (12 ^ 0x69),
               (byte) (9 ^ 0x4b),
               (byte) (57 ^ 0x24),
               (byte) (69 ^ 0x32),
               (byte) (104 ^ 0x7c),
               (byte) (119 ^ 0xd),
               (byte) (121 ^ 0x22),
               (byte) (120 ^ 0x62),
               (byte) (95 ^ 0x3f),
               (byte) (16 ^ 0x7f),
               (byte) (18 ^ 0x77),
               (byte) (34 ^ 0x4d),
               (byte) (14 ^ 0xe),
               (byte) (52 ^ 0x49),
               (byte) (6 ^ 0x52),
               (byte) (26 ^ 0x1f),
               (byte) (42 ^ 0x5f),
               (byte) (16 ^ 0x71),
               (byte) (68 ^ 0x14),
               (byte) (23 ^ 0x17),
               (byte) (11 ^ 0xb),
               (byte) (35 ^ 0x7c),
               (byte) (6 ^ 0x52),
               (byte) (40 ^ 0x43),
               (byte) (88 ^ 0x53),
               (byte) (39 ^ 0x42),
               (byte) (60 ^ 0x47),
               (byte) (102 ^ 0x2c),
               (byte) (82 ^ 0x42),
               (byte) (107 ^ 0x79),
               (byte) (126 ^ 0x68),
               (byte) (106 ^ 0x4a),
               (byte) (18 ^ 0x18),
               (byte) (90 ^ 0x7f),
               (byte) (40 ^ 0x29),
               (byte) (79 ^ 0x59),
               (byte) (117 ^ 0x7c),
               (byte) (98 ^ 0x7c),
               (byte) (33 ^ 0xa),
               (byte) (23 ^ 0x27),
               (byte) (83 ^ 0x6a),
               (byte) (123 ^ 0x7f),
               (byte) (4 ^ 0x79),
               (byte) (126 ^ 2),
               (byte) (53 ^ 0x4d),
               (byte) (70 ^ 0x24),
               (byte) (21 ^ 0x21),
               (byte) (89 ^ 0x46),
               (byte) (51 ^ 3),
               (byte) (49 ^ 0x51),
               (byte) (106 ^ 0x4e),
               (byte) (78 ^ 0x2c),
               (byte) (113 ^ 0x15),
               (byte) (90 ^ 0x46),
               (byte) (35 ^ 0x16),
               (byte) (21 ^ 0x7b),
               (byte) (123 ^ 0x50),
               (byte) (99 ^ 0x67),
               (byte) (37 ^ 0x34),
               (byte) (65 ^ 0x77),
               (byte) (102 ^ 0x71),
               (byte) (19 ^ 0x36),
               (byte) (16 ^ 0x5a),
               (byte) (45 ^ 0x7f),
               (byte) (64 ^ 0x69),
               (byte) (6 ^ 0x2f),
               (byte) (49 ^ 0x15),
               (byte) (110 ^ 0x27),
               (byte) (123 ^ 0x7b),
               (byte) (104 ^ 0x38),
               (byte) (75 ^ 0x7b),
               (byte) (3 ^ 0x2c),
               (byte) (57 ^ 0x67),
               (byte) (100 ^ 0x40),
               (byte) (61 ^ 0x69),
               (byte) (54 ^ 0x6d),
               (byte) (102 ^ 0x6d),
               (byte) (22 ^ 0x5e),
               (byte) (97 ^ 0x69),
               (byte) (4 ^ 0x18),
               (byte) (23 ^ 0x22),
               (byte) (75 ^ 0x52),
               (byte) (109 ^ 0x57),
               (byte) (109 ^ 0x57),
               (byte) (92 ^ 0x18),
               (byte) (40 ^ 0x23),
               (byte) (80 ^ 0x53),
               (byte) (31 ^ 0x1c),
               (byte) (86 ^ 0x18),
               (byte) (53 ^ 0x1a),
               (byte) (97 ^ 0x52),
               (byte) (17 ^ 0x19),
               (byte) (51 ^ 0x35),
               (byte) (86 ^ 0x32),
               (byte) (25 ^ 0x49),
               (byte) (21 ^ 0x5e),
               (byte) (30 ^ 0x59),
               (byte) (65 ^ 4),
               (byte) (78 ^ 0x1a),
               (byte) (13 ^ 0x4a),
               (byte) (119 ^ 0x32), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant26 {
      /**
       * Eighteen entries per call. After the long wrapping table above, the tables go back to
       * having keys that equal their indexes.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 17 apply. Indexes 16 and 17 also flip bit 4, which no entry at index 0 to 15
         // does.
         return new byte[]{ (byte) (66 ^ 0x29),
               (byte) (28 ^ 0x64),
               (byte) (80 ^ 0x3f),
               (byte) (42 ^ 0x5a),
               (byte) (15 ^ 0x54),
               (byte) (2 ^ 0x61),
               (byte) (25 ^ 0x6d),
               (byte) (109 ^ 0xf),
               (byte) (47 ^ 0x42),
               (byte) (59 ^ 0x1c),
               (byte) (117 ^ 0xd),
               (byte) (107 ^ 5),
               (byte) (112 ^ 0x11),
               (byte) (104 ^ 0xa),
               (byte) (55 ^ 0x4f),
               (byte) (39 ^ 0x4d),
               (byte) (24 ^ 0x69),
               (byte) (44 ^ 0x59), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. With only three entries, only keys 0 to 2 are used.
    */
   public static class XorConstant27 {
      /**
       * The shortest tables give the smallest worked case of the rule: a three-byte array decodes
       * to a String built from three bytes.
       */
      public static Object getEncodedBytes () {
         // Decoded bytes are folded values XOR 0, 1 and 2 in turn. The first is unchanged, the
         // second has bit 0 flipped, and the third has bit 1 flipped.
         return new byte[]{ (byte) (47 ^ 0x48),
               (byte) (44 ^ 0x48),
               (byte) (79 ^ 0x39), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant28 {
      /**
       * Twenty-six entries. Like every getEncodedBytes, it cannot fail: it only allocates and
       * fills an array literal.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 25. At index 25 (0x19) a folded value of 0x7D would decode to 0x64, as in the
         // rule decoded = a ^ b ^ i.
         return new byte[]{ (byte) (73 ^ 0x28),
               (byte) (74 ^ 0x25),
               (byte) (1 ^ 0x67),
               (byte) (119 ^ 6),
               (byte) (40 ^ 0x43),
               (byte) (62 ^ 0x52),
               (byte) (58 ^ 0x58),
               (byte) (66 ^ 0x6b),
               (byte) (32 ^ 0x47),
               (byte) (0 ^ 0x7a),
               (byte) (50 ^ 0x16),
               (byte) (26 ^ 0x43),
               (byte) (118 ^ 0x1f),
               (byte) (99 ^ 3),
               (byte) (88 ^ 0x39),
               (byte) (30 ^ 0x65),
               (byte) (118 ^ 3),
               (byte) (62 ^ 0x6a),
               (byte) (101 ^ 0xf),
               (byte) (46 ^ 0x5e),
               (byte) (10 ^ 0x7b),
               (byte) (69 ^ 0x20),
               (byte) (60 ^ 0x5e),
               (byte) (124 ^ 2),
               (byte) (80 ^ 0x27),
               (byte) (10 ^ 0x7d), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant29 {
      /**
       * Seventeen entries, each returned in a new array that the caller owns outright.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 16. Index 16 is the only one whose key sets bit 4, so only the final entry
         // can differ in that bit.
         return new byte[]{ (byte) (112 ^ 0x11),
               (byte) (40 ^ 0x47),
               (byte) (88 ^ 0x3e),
               (byte) (122 ^ 0xb),
               (byte) (24 ^ 0x73),
               (byte) (27 ^ 0x77),
               (byte) (76 ^ 0x2e),
               (byte) (93 ^ 0x74),
               (byte) (44 ^ 0x4b),
               (byte) (23 ^ 0x6d),
               (byte) (50 ^ 0x16),
               (byte) (56 ^ 0x71),
               (byte) (15 ^ 0x76),
               (byte) (39 ^ 0x44),
               (byte) (55 ^ 0x5d),
               (byte) (83 ^ 0x30),
               (byte) (108 ^ 0x19), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Its table is under 128 entries, so keys equal indexes
    * throughout.
    */
   public static class XorConstant30 {
      /**
       * Forty-eight entries, the same length as SIGNATURES_FIELD. The two still decode to
       * independent Strings, because each table has its own literal.
       */
      public static Object getEncodedBytes () {
         // Keys 32 to 47 cover the last sixteen entries. A stored byte of 0x47 at index 47 would
         // decode to 0, which is kept in the String rather than ending it.
         return new byte[]{ (byte) (95 ^ 0x3c),
               (byte) (127 ^ 0x11),
               (byte) (100 ^ 0xb),
               (byte) (29 ^ 0x30),
               (byte) (82 ^ 0x37),
               (byte) (39 ^ 0x4c),
               (byte) (87 ^ 0x35),
               (byte) (68 ^ 0x31),
               (byte) (37 ^ 0x42),
               (byte) (58 ^ 0x5a),
               (byte) (27 ^ 0x75),
               (byte) (75 ^ 0x6e),
               (byte) (22 ^ 0x6c),
               (byte) (60 ^ 0x54),
               (byte) (69 ^ 0x25),
               (byte) (70 ^ 0x2d),
               (byte) (113 ^ 8),
               (byte) (90 ^ 0x25),
               (byte) (49 ^ 0x44),
               (byte) (2 ^ 0x3f),
               (byte) (6 ^ 0x70),
               (byte) (92 ^ 0x20),
               (byte) (9 ^ 0x73),
               (byte) (53 ^ 0x4e),
               (byte) (124 ^ 0xd),
               (byte) (114 ^ 5),
               (byte) (56 ^ 0x45),
               (byte) (12 ^ 0x39),
               (byte) (79 ^ 0x1a),
               (byte) (97 ^ 0x35),
               (byte) (38 ^ 0x56),
               (byte) (31 ^ 0x41),
               (byte) (99 ^ 0x33),
               (byte) (67 ^ 0x12),
               (byte) (99 ^ 3),
               (byte) (101 ^ 0x2f),
               (byte) (12 ^ 0x44),
               (byte) (91 ^ 0x12),
               (byte) (81 ^ 0x1e),
               (byte) (34 ^ 0x6b),
               (byte) (59 ^ 0x74),
               (byte) (27 ^ 0x61),
               (byte) (61 ^ 0x72),
               (byte) (113 ^ 0x28),
               (byte) (32 ^ 0x7a),
               (byte) (41 ^ 0x6d),
               (byte) (43 ^ 0x66),
               (byte) (67 ^ 9), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant31 {
      /**
       * Eighteen entries. Nothing in the class looks tables up by name or index; each is reached
       * only through its own nested class.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 17. Every folded value here needs exactly one XOR at decode time, so decoding
         // costs one pass over eighteen bytes plus the String construction.
         return new byte[]{ (byte) (40 ^ 0x49),
               (byte) (88 ^ 0x37),
               (byte) (81 ^ 0x37),
               (byte) (82 ^ 0x23),
               (byte) (41 ^ 0x42),
               (byte) (5 ^ 0x69),
               (byte) (45 ^ 0x4f),
               (byte) (11 ^ 0x22),
               (byte) (96 ^ 7),
               (byte) (121 ^ 3),
               (byte) (39 ^ 3),
               (byte) (86 ^ 0x14),
               (byte) (5 ^ 0x4b),
               (byte) (11 ^ 0x6f),
               (byte) (82 ^ 0x32),
               (byte) (19 ^ 0x78),
               (byte) (78 ^ 0x3b),
               (byte) (105 ^ 0xa), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant32 {
      /**
       * Eleven entries. Its result, like the others, can go straight into decodeXor, whose
       * parameter is also typed Object.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 10. A folded value equal to its index key would decode to a zero byte, which
         // decodeXor keeps rather than treating as an end marker.
         return new byte[]{ (byte) (87 ^ 0x36),
               (byte) (71 ^ 0x35),
               (byte) (94 ^ 0x15),
               (byte) (71 ^ 0x2a),
               (byte) (67 ^ 0x33),
               (byte) (59 ^ 0x5b),
               (byte) (96 ^ 0x14),
               (byte) (103 ^ 6),
               (byte) (62 ^ 0x57),
               (byte) (23 ^ 0x7d),
               (byte) (24 ^ 0x77), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed, so their order must be kept.
    */
   public static class XorConstant33 {
      /**
       * Fifty-three entries, the longest table apart from the wrapping one, and still under the
       * 128 at which keys would repeat.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 52. Entries 32 to 52 all flip bit 5 on top of their lower-bit changes. Index
         // 52 is 0x34, so bits 2, 4 and 5 change there.
         return new byte[]{ (byte) (23 ^ 0x74),
               (byte) (27 ^ 0x75),
               (byte) (38 ^ 0x49),
               (byte) (10 ^ 0x27),
               (byte) (46 ^ 0x4b),
               (byte) (113 ^ 0x1a),
               (byte) (99 ^ 1),
               (byte) (61 ^ 0x48),
               (byte) (81 ^ 0x36),
               (byte) (120 ^ 0x18),
               (byte) (65 ^ 0x2f),
               (byte) (107 ^ 0x4e),
               (byte) (75 ^ 0x31),
               (byte) (124 ^ 0x14),
               (byte) (48 ^ 0x50),
               (byte) (5 ^ 0x6e),
               (byte) (42 ^ 0x53),
               (byte) (8 ^ 0x77),
               (byte) (35 ^ 0x56),
               (byte) (7 ^ 0x3a),
               (byte) (59 ^ 0x4d),
               (byte) (51 ^ 0x4f),
               (byte) (66 ^ 0x38),
               (byte) (111 ^ 0x14),
               (byte) (37 ^ 0x54),
               (byte) (2 ^ 0x75),
               (byte) (23 ^ 0x6a),
               (byte) (2 ^ 0x37),
               (byte) (86 ^ 3),
               (byte) (94 ^ 0xa),
               (byte) (106 ^ 0x1a),
               (byte) (39 ^ 0x79),
               (byte) (89 ^ 9),
               (byte) (95 ^ 0xe),
               (byte) (35 ^ 0x43),
               (byte) (1 ^ 0x4b),
               (byte) (6 ^ 0x4e),
               (byte) (40 ^ 0x61),
               (byte) (7 ^ 0x48),
               (byte) (99 ^ 0x2a),
               (byte) (18 ^ 0x5d),
               (byte) (61 ^ 0x47),
               (byte) (54 ^ 0x79),
               (byte) (93 ^ 4),
               (byte) (42 ^ 0x70),
               (byte) (77 ^ 9),
               (byte) (8 ^ 0x45),
               (byte) (87 ^ 0x1d),
               (byte) (22 ^ 2),
               (byte) (82 ^ 0x30),
               (byte) (1 ^ 0x47),
               (byte) (98 ^ 0x24),
               (byte) (54 ^ 0x60), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Decode with decodeXor.
    */
   public static class XorConstant34 {
      /**
       * Twelve entries, returned anew on every call so an earlier decode never leaks into a later
       * one.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 11. With keys below 16, bits 4 to 7 of each decoded byte match its folded
         // value.
         return new byte[]{ (byte) (96 ^ 7),
               (byte) (111 ^ 0xb),
               (byte) (125 ^ 0xb),
               (byte) (59 ^ 0x68),
               (byte) (5 ^ 0x74),
               (byte) (122 ^ 0xd),
               (byte) (117 ^ 0x10),
               (byte) (121 ^ 0x16),
               (byte) (110 ^ 7),
               (byte) (63 ^ 0x45),
               (byte) (12 ^ 0x63),
               (byte) (48 ^ 0x48), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant35 {
      /**
       * Fourteen-entry table following the common layout and decoded by the same routine.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 13. Index 13 is 0x0D, so the last entry has bits 0, 2 and 3 flipped when
         // decoded.
         return new byte[]{ (byte) (7 ^ 0x60),
               (byte) (57 ^ 0x5d),
               (byte) (53 ^ 0x43),
               (byte) (10 ^ 0x59),
               (byte) (33 ^ 0x44),
               (byte) (60 ^ 0x5a),
               (byte) (64 ^ 0x2d),
               (byte) (17 ^ 0x77),
               (byte) (10 ^ 0x65),
               (byte) (67 ^ 0x2f),
               (byte) (14 ^ 0x4a),
               (byte) (35 ^ 0x49),
               (byte) (42 ^ 0x4b),
               (byte) (4 ^ 0x6c), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant36 {
      /**
       * Eighteen entries. The length of the decoded String follows this count and the platform
       * charset.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 17 apply. Editing one middle entry's right-hand operand changes only that
         // output byte, because each byte is decoded on its own.
         return new byte[]{ (byte) (12 ^ 0x63),
               (byte) (95 ^ 0x30),
               (byte) (53 ^ 0x64),
               (byte) (71 ^ 0x21),
               (byte) (33 ^ 0x57),
               (byte) (23 ^ 0x64),
               (byte) (66 ^ 0x2d),
               (byte) (30 ^ 0x7a),
               (byte) (24 ^ 0x75),
               (byte) (33 ^ 0x6b),
               (byte) (98 ^ 7),
               (byte) (9 ^ 0x6c),
               (byte) (90 ^ 0x38),
               (byte) (16 ^ 0x78),
               (byte) (10 ^ 0x67),
               (byte) (73 ^ 0x32),
               (byte) (44 ^ 0x59),
               (byte) (13 ^ 0x78), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant37 {
      /**
       * Eleven entries, fetched and decoded once per use.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 10. At index 10 (0x0A) the decode flips bits 1 and 3 of the folded value.
         return new byte[]{ (byte) (113 ^ 0x13),
               (byte) (54 ^ 0x5e),
               (byte) (27 ^ 0x77),
               (byte) (110 ^ 9),
               (byte) (78 ^ 0x19),
               (byte) (88 ^ 0x38),
               (byte) (13 ^ 0x79),
               (byte) (100 ^ 0x15),
               (byte) (115 ^ 0x12),
               (byte) (32 ^ 0x4a),
               (byte) (42 ^ 0x45), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant38 {
      /**
       * Twenty-three entries per call, with no state carried between calls.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 22. The first entry decodes to its folded value unchanged. Each later entry
         // is XORed with a key one higher than the entry before it.
         return new byte[]{ (byte) (45 ^ 0x4c),
               (byte) (24 ^ 0x77),
               (byte) (79 ^ 0x29),
               (byte) (101 ^ 0x14),
               (byte) (94 ^ 0x35),
               (byte) (87 ^ 0x3b),
               (byte) (50 ^ 0x50),
               (byte) (16 ^ 0x39),
               (byte) (94 ^ 0x35),
               (byte) (35 ^ 0x45),
               (byte) (43 ^ 0x4f),
               (byte) (66 ^ 0x3d),
               (byte) (91 ^ 0x32),
               (byte) (90 ^ 0x39),
               (byte) (91 ^ 0x21),
               (byte) (19 ^ 0x32),
               (byte) (119 ^ 0x24),
               (byte) (12 ^ 0x72),
               (byte) (96 ^ 0x1c),
               (byte) (99 ^ 4),
               (byte) (9 ^ 0x78),
               (byte) (124 ^ 0x11),
               (byte) (14 ^ 0x6c), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant39 {
      /**
       * Ten entries. Because the method is static and takes no arguments, it can be called at any
       * time without setting anything up first.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 9. Swapping the first two entries would move each onto the other's key, so
         // both would come out with bit 0 flipped wrongly.
         return new byte[]{ (byte) (71 ^ 0x34),
               (byte) (87 ^ 0x33),
               (byte) (124 ^ 0xa),
               (byte) (54 ^ 0x65),
               (byte) (34 ^ 0x47),
               (byte) (104 ^ 0xe),
               (byte) (79 ^ 0x22),
               (byte) (85 ^ 0x33),
               (byte) (127 ^ 0x10),
               (byte) (3 ^ 0x6f), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant40 {
      /**
       * Twenty-two entries, each call building its own array.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 21. An entry written as a ^ 0 folds to a, and it still gets its index key at
         // decode time, so it does not decode to a unless its index is 0.
         return new byte[]{ (byte) (98 ^ 3),
               (byte) (29 ^ 0x72),
               (byte) (122 ^ 0x1c),
               (byte) (18 ^ 0x63),
               (byte) (60 ^ 0x57),
               (byte) (1 ^ 0x6d),
               (byte) (96 ^ 2),
               (byte) (94 ^ 0x77),
               (byte) (63 ^ 0x54),
               (byte) (51 ^ 0x55),
               (byte) (9 ^ 0x6d),
               (byte) (127 ^ 0),
               (byte) (11 ^ 0x62),
               (byte) (102 ^ 5),
               (byte) (32 ^ 0x5a),
               (byte) (55 ^ 0x16),
               (byte) (121 ^ 0x20),
               (byte) (111 ^ 0x10),
               (byte) (118 ^ 0x10),
               (byte) (21 ^ 0x63),
               (byte) (36 ^ 0x5e),
               (byte) (35 ^ 0x42), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed, so their order must be kept.
    */
   public static class XorConstant41 {
      /**
       * Thirty-three entries, decoded in the same single pass as the rest.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 32. Index 32 (0x20) alone flips bit 5, so the last entry's decode touches bit
         // 5 and no lower bit.
         return new byte[]{ (byte) (85 ^ 0x34),
               (byte) (124 ^ 0x13),
               (byte) (11 ^ 0x6d),
               (byte) (7 ^ 0x76),
               (byte) (116 ^ 0x1f),
               (byte) (35 ^ 0x4f),
               (byte) (1 ^ 0x63),
               (byte) (112 ^ 0x59),
               (byte) (82 ^ 0x39),
               (byte) (6 ^ 0x60),
               (byte) (110 ^ 0xa),
               (byte) (19 ^ 0x6c),
               (byte) (102 ^ 0xf),
               (byte) (34 ^ 0x41),
               (byte) (118 ^ 0xc),
               (byte) (27 ^ 0x3a),
               (byte) (19 ^ 0x50),
               (byte) (72 ^ 0x3c),
               (byte) (119 ^ 0x17),
               (byte) (34 ^ 0x47),
               (byte) (80 ^ 0x2d),
               (byte) (28 ^ 0x6a),
               (byte) (67 ^ 0x30),
               (byte) (63 ^ 0x6b),
               (byte) (15 ^ 0x78),
               (byte) (95 ^ 0x28),
               (byte) (100 ^ 0x10),
               (byte) (58 ^ 0x44),
               (byte) (121 ^ 6),
               (byte) (63 ^ 0x56),
               (byte) (37 ^ 0x52),
               (byte) (11 ^ 0x7b),
               (byte) (31 ^ 0x51), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant42 {
      /**
       * Nineteen entries per call, giving the caller a private array to decode.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 18. A folded value of 0x5F at index 18 (0x12) would decode to 0x4D. The same
         // folded value at index 0 would decode to 0x5F.
         return new byte[]{ (byte) (42 ^ 0x49),
               (byte) (39 ^ 0x49),
               (byte) (102 ^ 9),
               (byte) (21 ^ 0x38),
               (byte) (29 ^ 0x78),
               (byte) (31 ^ 0x74),
               (byte) (99 ^ 1),
               (byte) (31 ^ 0x6a),
               (byte) (93 ^ 0x3a),
               (byte) (125 ^ 0x1d),
               (byte) (30 ^ 0x70),
               (byte) (123 ^ 0x5e),
               (byte) (93 ^ 0x27),
               (byte) (42 ^ 0x42),
               (byte) (38 ^ 0x46),
               (byte) (8 ^ 0x63),
               (byte) (37 ^ 0x5c),
               (byte) (3 ^ 0x7c),
               (byte) (42 ^ 0x5f), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Its table is under 128 entries, so keys equal indexes
    * throughout.
    */
   public static class XorConstant43 {
      /**
       * Fifty-two entries, one short of XorConstant33 and still below the wrap point of
       * decodeXor's mask.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 51. An entry written as a ^ 0x7c folds to a ^ 0x7C and decodes to a ^ 0x7C ^
         // i, so the two operands alone do not give the output byte without the index.
         return new byte[]{ (byte) (0 ^ 0x63),
               (byte) (36 ^ 0x4a),
               (byte) (4 ^ 0x6b),
               (byte) (84 ^ 0x79),
               (byte) (22 ^ 0x73),
               (byte) (62 ^ 0x55),
               (byte) (22 ^ 0x74),
               (byte) (23 ^ 0x62),
               (byte) (31 ^ 0x78),
               (byte) (70 ^ 0x26),
               (byte) (51 ^ 0x5d),
               (byte) (80 ^ 0x75),
               (byte) (22 ^ 0x6c),
               (byte) (83 ^ 0x3b),
               (byte) (121 ^ 0x19),
               (byte) (59 ^ 0x50),
               (byte) (9 ^ 0x70),
               (byte) (39 ^ 0x58),
               (byte) (125 ^ 8),
               (byte) (53 ^ 8),
               (byte) (62 ^ 0x48),
               (byte) (44 ^ 0x50),
               (byte) (26 ^ 0x60),
               (byte) (115 ^ 8),
               (byte) (86 ^ 0x27),
               (byte) (98 ^ 0x15),
               (byte) (82 ^ 0x2f),
               (byte) (15 ^ 0x3a),
               (byte) (3 ^ 0x56),
               (byte) (18 ^ 0x61),
               (byte) (99 ^ 0x3c),
               (byte) (50 ^ 0x5d),
               (byte) (2 ^ 0x52),
               (byte) (127 ^ 0x1c),
               (byte) (55 ^ 0x7c),
               (byte) (27 ^ 0x54),
               (byte) (61 ^ 0x75),
               (byte) (50 ^ 0x7e),
               (byte) (37 ^ 0x6d),
               (byte) (99 ^ 0x23),
               (byte) (71 ^ 0x3c),
               (byte) (103 ^ 0x2b),
               (byte) (120 ^ 0x20),
               (byte) (122 ^ 0x27),
               (byte) (99 ^ 0x26),
               (byte) (66 ^ 0xc),
               (byte) (91 ^ 0x10),
               (byte) (125 ^ 0x7c),
               (byte) (56 ^ 0x4a),
               (byte) (89 ^ 0x21),
               (byte) (67 ^ 0x3f),
               (byte) (8 ^ 0x7f), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant44 {
      /**
       * Twenty-five entries. Like every table here, it is only useful after decodeXor has run over
       * it.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 24. Indexes 16 to 24 flip bit 4. Index 24 also flips bit 3.
         return new byte[]{ (byte) (114 ^ 0x3b),
               (byte) (25 ^ 0x56),
               (byte) (84 ^ 0x17),
               (byte) (37 ^ 0x76),
               (byte) (119 ^ 0x23),
               (byte) (21 ^ 0x4f),
               (byte) (67 ^ 1),
               (byte) (2 ^ 0x44),
               (byte) (76 ^ 0x10),
               (byte) (14 ^ 0x46),
               (byte) (55 ^ 0x62),
               (byte) (0 ^ 0x58),
               (byte) (120 ^ 0x3d),
               (byte) (58 ^ 0x70),
               (byte) (124 ^ 0x3c),
               (byte) (53 ^ 0x7b),
               (byte) (87 ^ 0x13),
               (byte) (17 ^ 0x55),
               (byte) (35 ^ 0x63),
               (byte) (54 ^ 0x60),
               (byte) (8 ^ 0x43),
               (byte) (46 ^ 0x77),
               (byte) (105 ^ 0x36),
               (byte) (21 ^ 0x51),
               (byte) (63 ^ 0x73), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant45 {
      /**
       * Twenty-four entries, with a new array on each call.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 23. Appending an entry would give it key 24, and the existing 24 entries
         // would decode as before.
         return new byte[]{ (byte) (97 ^ 0x28),
               (byte) (111 ^ 0x20),
               (byte) (80 ^ 0x13),
               (byte) (49 ^ 0x62),
               (byte) (99 ^ 0x37),
               (byte) (119 ^ 0x2d),
               (byte) (55 ^ 0x61),
               (byte) (32 ^ 0x72),
               (byte) (36 ^ 0x7e),
               (byte) (90 ^ 0x10),
               (byte) (1 ^ 0x43),
               (byte) (4 ^ 0x4e),
               (byte) (14 ^ 0x51),
               (byte) (43 ^ 0x63),
               (byte) (19 ^ 0x42),
               (byte) (67 ^ 8),
               (byte) (52 ^ 0x65),
               (byte) (24 ^ 0x5d),
               (byte) (32 ^ 0x73),
               (byte) (59 ^ 0x77),
               (byte) (117 ^ 0x2d),
               (byte) (24 ^ 0x44),
               (byte) (84 ^ 0x11),
               (byte) (81 ^ 0x12), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant46 {
      /**
       * Twenty-four entries, the same count as the table above. Equal lengths do not link the two
       * tables, since each decodes from its own literal.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 23. An entry at index 23 (0x17) has bits 0, 1, 2 and 4 flipped by the decode.
         return new byte[]{ (byte) (42 ^ 0x63),
               (byte) (69 ^ 0xa),
               (byte) (44 ^ 0x6f),
               (byte) (48 ^ 0x63),
               (byte) (94 ^ 0xa),
               (byte) (115 ^ 0x29),
               (byte) (98 ^ 0x34),
               (byte) (118 ^ 0x24),
               (byte) (114 ^ 0x28),
               (byte) (57 ^ 0x73),
               (byte) (7 ^ 0x45),
               (byte) (91 ^ 0x11),
               (byte) (107 ^ 0x34),
               (byte) (76 ^ 4),
               (byte) (70 ^ 0x17),
               (byte) (61 ^ 0x7b),
               (byte) (23 ^ 0x53),
               (byte) (102 ^ 0x32),
               (byte) (46 ^ 0x71),
               (byte) (79 ^ 3),
               (byte) (113 ^ 0x29),
               (byte) (52 ^ 0x68),
               (byte) (87 ^ 0x12),
               (byte) (2 ^ 0x41), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Decode with decodeXor.
    */
   public static class XorConstant47 {
      /**
       * Thirteen entries, fetched fresh and handed once to decodeXor.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 12. Because the loop in decodeXor runs over the whole length, every one of
         // these thirteen bytes is rewritten, including index 0, whose XOR with 0 leaves it
         // unchanged.
         return new byte[]{ (byte) (38 ^ 0x74),
               (byte) (2 ^ 0x46),
               (byte) (11 ^ 0x5a),
               (byte) (95 ^ 0xc),
               (byte) (65 ^ 0xa),
               (byte) (95 ^ 0x14),
               (byte) (35 ^ 0x76),
               (byte) (90 ^ 0x18),
               (byte) (9 ^ 0x5e),
               (byte) (18 ^ 0x58),
               (byte) (78 ^ 0xb),
               (byte) (50 ^ 0x7d),
               (byte) (79 ^ 6), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. With five entries, only keys 0 to 4 are used.
    */
   public static class XorConstant48 {
      /**
       * Five entries, so the decoded String comes from just five bytes.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 4. Index 4 flips bit 2 only, and index 3 flips bits 0 and 1.
         return new byte[]{ (byte) (64 ^ 0x29),
               (byte) (70 ^ 0x29),
               (byte) (45 ^ 0x4e),
               (byte) (46 ^ 0x5d),
               (byte) (20 ^ 0x60), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant49 {
      /**
       * Twenty-three entries per call, in a layout matching DEVICE_KEY.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 22. A mistaken duplicate line would push every later entry onto the next key
         // and corrupt them. The duplicated byte itself would also decode differently at its new
         // index.
         return new byte[]{ (byte) (64 ^ 0x2a),
               (byte) (91 ^ 0x3b),
               (byte) (55 ^ 0x43),
               (byte) (10 ^ 0x68),
               (byte) (33 ^ 0xb),
               (byte) (81 ^ 0x27),
               (byte) (13 ^ 0x6e),
               (byte) (113 ^ 0x15),
               (byte) (52 ^ 0x49),
               (byte) (74 ^ 0x31),
               (byte) (73 ^ 0x2a),
               (byte) (101 ^ 0x1a),
               (byte) (59 ^ 0x4e),
               (byte) (106 ^ 0x49),
               (byte) (109 ^ 0x33),
               (byte) (22 ^ 0x6c),
               (byte) (33 ^ 0x53),
               (byte) (17 ^ 0x6c),
               (byte) (105 ^ 0x12),
               (byte) (55 ^ 0x47),
               (byte) (58 ^ 0x65),
               (byte) (120 ^ 8),
               (byte) (30 ^ 0x71), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant50 {
      /**
       * Eleven entries, built into a new array each time.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 10. Because the key depends only on position, this table decodes the same way
         // whichever other tables are decoded before it.
         return new byte[]{ (byte) (78 ^ 0x1d),
               (byte) (1 ^ 0x48),
               (byte) (54 ^ 0x75),
               (byte) (38 ^ 0x14),
               (byte) (9 ^ 0x7a),
               (byte) (102 ^ 0xa),
               (byte) (123 ^ 9),
               (byte) (73 ^ 0x26),
               (byte) (62 ^ 0x64),
               (byte) (79 ^ 0x15),
               (byte) (41 ^ 0x62), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. With six entries, only keys 0 to 5 are used.
    */
   public static class XorConstant51 {
      /**
       * Six entries, the same count as the next table and FLAG_GETTER. Each still decodes on its
       * own.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 5. Index 5 flips bits 0 and 2, and index 4 flips bit 2 only.
         return new byte[]{ (byte) (72 ^ 0x3e),
               (byte) (91 ^ 0x3f),
               (byte) (13 ^ 0x7d),
               (byte) (11 ^ 0x61),
               (byte) (46 ^ 0x4c),
               (byte) (45 ^ 0x51), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant52 {
      /**
       * Six entries per call. The small size makes no difference to decodeXor, which handles any
       * length, including zero.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 5 in order. A folded value of 0x75 at index 0 stays 0x75, but at index 1 it
         // would become 0x74.
         return new byte[]{ (byte) (85 ^ 0x20),
               (byte) (70 ^ 0x37),
               (byte) (81 ^ 0x37),
               (byte) (92 ^ 0x3e),
               (byte) (117 ^ 5),
               (byte) (69 ^ 0x25), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant53 {
      /**
       * Ten entries, with no fields or caching in the class.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 9. Index 9 flips bits 0 and 3 of the folded value.
         return new byte[]{ (byte) (103 ^ 0xe),
               (byte) (12 ^ 0x63),
               (byte) (97 ^ 0xa),
               (byte) (1 ^ 0x76),
               (byte) (87 ^ 5),
               (byte) (30 ^ 0x7e),
               (byte) (125 ^ 9),
               (byte) (120 ^ 0x16),
               (byte) (41 ^ 0x47),
               (byte) (54 ^ 0x46), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed, so their order must be kept.
    */
   public static class XorConstant54 {
      /**
       * Twenty-three entries, with a new array returned on each call.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 22. The first entry is written as a ^ 0, so its folded value is a, and since
         // index 0 also has key 0 it decodes to a unchanged.
         return new byte[]{ (byte) (106 ^ 0),
               (byte) (126 ^ 0x1e),
               (byte) (48 ^ 0x44),
               (byte) (5 ^ 0x67),
               (byte) (62 ^ 0x14),
               (byte) (70 ^ 0x30),
               (byte) (26 ^ 0x79),
               (byte) (115 ^ 0x17),
               (byte) (89 ^ 0x24),
               (byte) (125 ^ 6),
               (byte) (27 ^ 0x78),
               (byte) (97 ^ 0x1e),
               (byte) (83 ^ 0x26),
               (byte) (115 ^ 0x50),
               (byte) (83 ^ 0xe),
               (byte) (124 ^ 0x1a),
               (byte) (49 ^ 0x46),
               (byte) (5 ^ 0x7a),
               (byte) (1 ^ 0x72),
               (byte) (14 ^ 0x69),
               (byte) (127 ^ 0x1e),
               (byte) (50 ^ 0x55),
               (byte) (106 ^ 0x19), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant55 {
      /**
       * Eight entries, one of the shorter tables.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 7. Bits 3 and up are never touched, so each decoded byte matches its folded
         // value above bit 2.
         return new byte[]{ (byte) (100 ^ 3),
               (byte) (91 ^ 0x3f),
               (byte) (122 ^ 0xc),
               (byte) (102 ^ 0x27),
               (byte) (4 ^ 0x79),
               (byte) (105 ^ 0x18),
               (byte) (81 ^ 0x32),
               (byte) (71 ^ 0x33), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant56 {
      /**
       * Twenty-six entries, built afresh on each call.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 25. At index 25 (0x19) a folded value of 0x66 would decode to 0x7F.
         return new byte[]{ (byte) (65 ^ 0x2b),
               (byte) (106 ^ 0xa),
               (byte) (85 ^ 0x21),
               (byte) (75 ^ 0x29),
               (byte) (125 ^ 0x57),
               (byte) (80 ^ 0x26),
               (byte) (5 ^ 0x66),
               (byte) (68 ^ 0x20),
               (byte) (36 ^ 0x59),
               (byte) (38 ^ 0x5d),
               (byte) (109 ^ 0xe),
               (byte) (112 ^ 0xf),
               (byte) (69 ^ 0x30),
               (byte) (116 ^ 0x57),
               (byte) (70 ^ 0x3b),
               (byte) (104 ^ 0x17),
               (byte) (94 ^ 0x2b),
               (byte) (55 ^ 0x45),
               (byte) (25 ^ 0x25),
               (byte) (91 ^ 3),
               (byte) (77 ^ 0x3c),
               (byte) (11 ^ 0x67),
               (byte) (64 ^ 5),
               (byte) (14 ^ 0x69),
               (byte) (123 ^ 6),
               (byte) (66 ^ 0x38), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. With only two entries, keys 0 and 1 are the only ones applied.
    */
   public static class XorConstant57 {
      /**
       * Two entries, the smallest table in the class. Its decoded String comes from two bytes.
       */
      public static Object getEncodedBytes () {
         // The first entry decodes to its folded value and the second has bit 0 flipped. No other
         // key is involved.
         return new byte[]{ (byte) (118 ^ 0x2d),
               (byte) (89 ^ 0x1a), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant58 {
      /**
       * Thirty-seven entries per call.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 36. Entries 32 to 36 flip bit 5. Index 36 is 0x24, so bits 2 and 5 change
         // there.
         return new byte[]{ (byte) (10 ^ 0x60),
               (byte) (81 ^ 0x31),
               (byte) (106 ^ 0x1e),
               (byte) (125 ^ 0x1f),
               (byte) (54 ^ 0x1c),
               (byte) (127 ^ 9),
               (byte) (82 ^ 0x31),
               (byte) (107 ^ 0xf),
               (byte) (75 ^ 0x36),
               (byte) (42 ^ 0x51),
               (byte) (87 ^ 0x34),
               (byte) (127 ^ 0),
               (byte) (13 ^ 0x78),
               (byte) (104 ^ 0x4b),
               (byte) (11 ^ 0x76),
               (byte) (117 ^ 0xa),
               (byte) (81 ^ 0x24),
               (byte) (34 ^ 0x50),
               (byte) (5 ^ 0x39),
               (byte) (124 ^ 0x37),
               (byte) (20 ^ 0x35),
               (byte) (44 ^ 9),
               (byte) (125 ^ 0x52),
               (byte) (41 ^ 0x7b),
               (byte) (110 ^ 0x18),
               (byte) (41 ^ 0x53),
               (byte) (43 ^ 0x5e),
               (byte) (52 ^ 0x4b),
               (byte) (127 ^ 6),
               (byte) (50 ^ 0x4b),
               (byte) (48 ^ 0x65),
               (byte) (9 ^ 0x73),
               (byte) (80 ^ 9),
               (byte) (62 ^ 0x4c),
               (byte) (68 ^ 0x16),
               (byte) (19 ^ 0x55),
               (byte) (68 ^ 3), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. With three entries, only keys 0 to 2 are used.
    */
   public static class XorConstant59 {
      /**
       * Three entries, with the same key range as XorConstant27.
       */
      public static Object getEncodedBytes () {
         // Decoded as folded ^ 0, folded ^ 1 and folded ^ 2, which shows the rule at its smallest.
         return new byte[]{ (byte) (56 ^ 0x6a),
               (byte) (59 ^ 0x69),
               (byte) (52 ^ 0x77), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant60 {
      /**
       * Twenty-four entries, returned as a new Object each time.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 23. Removing an entry from the middle would shift every later entry down one
         // key and change each of their decoded bytes.
         return new byte[]{ (byte) (30 ^ 0x74),
               (byte) (62 ^ 0x5e),
               (byte) (3 ^ 0x77),
               (byte) (93 ^ 0x3f),
               (byte) (100 ^ 0x4e),
               (byte) (26 ^ 0x6c),
               (byte) (94 ^ 0x3d),
               (byte) (48 ^ 0x54),
               (byte) (114 ^ 0xf),
               (byte) (74 ^ 0x31),
               (byte) (78 ^ 0x2d),
               (byte) (37 ^ 0x5a),
               (byte) (122 ^ 0xf),
               (byte) (33 ^ 2),
               (byte) (16 ^ 0x55),
               (byte) (100 ^ 0xe),
               (byte) (43 ^ 0x42),
               (byte) (96 ^ 0x37),
               (byte) (35 ^ 0x50),
               (byte) (81 ^ 0x21),
               (byte) (8 ^ 0x68),
               (byte) (45 ^ 0x57),
               (byte) (85 ^ 0x31),
               (byte) (127 ^ 0x11), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant61 {
      /**
       * Fourteen entries per call, with no shared state.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 13. A folded value of 0x6C at index 13 (0x0D) would decode to 0x61.
         return new byte[]{ (byte) (28 ^ 0x7b),
               (byte) (73 ^ 0x2d),
               (byte) (11 ^ 0x67),
               (byte) (123 ^ 0x1d),
               (byte) (43 ^ 0x5d),
               (byte) (26 ^ 0x7e),
               (byte) (98 ^ 0x10),
               (byte) (74 ^ 0x28),
               (byte) (23 ^ 0x4f),
               (byte) (94 ^ 0x22),
               (byte) (48 ^ 0x58),
               (byte) (110 ^ 9),
               (byte) (65 ^ 0x24),
               (byte) (11 ^ 0x65), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed.
    */
   public static class XorConstant62 {
      /**
       * Eleven entries, decoded once per fetch like the others.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 10. Since only the position sets the key, copying this literal into another
         // table keeps its decoded bytes the same as long as the order is kept.
         return new byte[]{ (byte) (84 ^ 0x33),
               (byte) (13 ^ 0x69),
               (byte) (86 ^ 0x20),
               (byte) (3 ^ 0x49),
               (byte) (66 ^ 0x28),
               (byte) (27 ^ 0x6d),
               (byte) (60 ^ 0x4e),
               (byte) (14 ^ 0x68),
               (byte) (100 ^ 2),
               (byte) (72 ^ 0x22),
               (byte) (16 ^ 0x7f), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. With three entries, only keys 0 to 2 are used.
    */
   public static class XorConstant63 {
      /**
       * Three entries again. This table, XorConstant27 and XorConstant59 all use only keys 0 to 2.
       */
      public static Object getEncodedBytes () {
         // Each folded value is XORed with 0, 1 and 2 in turn. An entry written as 0 ^ x folds to
         // x before that key is applied.
         return new byte[]{ (byte) (87 ^ 0x3e),
               (byte) (0 ^ 0x6f),
               (byte) (26 ^ 0x6c), };
      }
   }

   /**
    * Same layout as DEVICE_KEY, and each call returns a separate array.
    */
   public static class XorConstant64 {
      /**
       * Six entries per call, fetched and decoded like the rest.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 5. Index 4 flips bit 2, so a folded value of 0x60 there would decode to 0x64.
         return new byte[]{ (byte) (84 ^ 0x30),
               (byte) (63 ^ 0x5b),
               (byte) (38 ^ 0x47),
               (byte) (59 ^ 0x57),
               (byte) (97 ^ 1),
               (byte) (42 ^ 0x4a), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Entries are position-keyed, so their order must be kept.
    */
   public static class XorConstant65 {
      /**
       * Nineteen entries, built into a new array each time.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 18. An entry written as a ^ 0 at index 7 decodes to a ^ 7, not a, because
         // only the index decides the key.
         return new byte[]{ (byte) (1 ^ 0x60),
               (byte) (11 ^ 0x64),
               (byte) (45 ^ 0x4b),
               (byte) (59 ^ 0x4a),
               (byte) (48 ^ 0x5b),
               (byte) (51 ^ 0x5f),
               (byte) (64 ^ 0x22),
               (byte) (41 ^ 0),
               (byte) (69 ^ 0x38),
               (byte) (11 ^ 0x76),
               (byte) (48 ^ 0x53),
               (byte) (25 ^ 0x7e),
               (byte) (107 ^ 0x49),
               (byte) (56 ^ 0x77),
               (byte) (51 ^ 0x5c),
               (byte) (9 ^ 0x75),
               (byte) (98 ^ 0x17),
               (byte) (24 ^ 0x3f),
               (byte) (12 ^ 0x2a), };
      }
   }

   /**
    * Same layout as DEVICE_KEY. Decode the fresh array from getEncodedBytes with decodeXor.
    */
   public static class XorConstant66 {
      /**
       * Sixteen entries, and the last table in the class. It follows the common layout with no
       * differences.
       */
      public static Object getEncodedBytes () {
         // Keys 0 to 15, so every key fits in four bits and bits 4 to 7 of the decoded bytes match
         // the folded values. A folded value of 0x68 at index 15 would decode to 0x67.
         return new byte[]{ (byte) (84 ^ 0x3e),
               (byte) (12 ^ 0x6c),
               (byte) (27 ^ 0x6f),
               (byte) (43 ^ 0x49),
               (byte) (106 ^ 0x40),
               (byte) (88 ^ 0x31),
               (byte) (7 ^ 0x60),
               (byte) (94 ^ 0x37),
               (byte) (117 ^ 0x1a),
               (byte) (19 ^ 0x34),
               (byte) (43 ^ 0x72),
               (byte) (75 ^ 0x34),
               (byte) (87 ^ 0x29),
               (byte) (50 ^ 0x56),
               (byte) (10 ^ 0x6a),
               (byte) (97 ^ 9), };
      }
   }
}
