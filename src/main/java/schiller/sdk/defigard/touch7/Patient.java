package schiller.sdk.defigard.touch7;

/**
 * Plain mutable holder. Every field is public and stays null or 0 until someone sets it.
 */
public class Patient {

    public enum Type {
        Unknown(0x0), Adult(0x1), Child(0x2), Neonate(0x3);

        /**
         * Cached so that lookups do not allocate the new array that values() returns on each call.
         */
        private static final Type[] values = values();

        public final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Get Patient Type enum from integer value
         * @param value Integer value
         * @return Patient type
         * @throws IllegalArgumentException Value cannot be converted to Patient Type
         */
        public static Type valueOf(int value) throws IllegalArgumentException {
            // Lookup is by wire code, not ordinal. Codes 0 to 3 map to Unknown, Adult, Child and
            // Neonate, and any other code throws.
            for (Type type : values) {
                if (type.value == value) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Failed to convert integer value to enum " +
                                                       "Patient.Type");
        }
    }

    public enum Gender {
        Unknown(0x0), Male(0x1), Female(0x2);

        private static final Gender[] values = values();

        public final int value;

        Gender(int value) {
            this.value = value;
        }

        /**
         * Get Patient Gender enum from integer value
         * @param value Integer value
         * @return Patient gender
         * @throws IllegalArgumentException Value cannot be converted to Patient Gender
         */
        public static Gender valueOf(int value) throws IllegalArgumentException {
            // Codes 0 to 2 map to Unknown, Male and Female. Any other code throws rather than
            // falling back to Unknown.
            for (Gender gender : values) {
                if (gender.value == value) {
                    return gender;
                }
            }

            throw new IllegalArgumentException("Failed to convert integer value to enum " +
                                                       "Patient.Gender");
        }
    }

    /**
     * Age of the patient
     */
    public int age;

    /**
     * Patient gender
     */
    public Gender gender;

    /**
     * Patient name
     */
    public String name;

    /**
     * Patients first name
     */
    public String firstName;

    /**
     * Patient identification
     */
    public String id;

    /**
     * Patient type
     */
    public Type type;
}
