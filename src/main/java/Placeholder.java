final class Placeholder  {

    /** Creates a new instance of Placeholder */
    public Placeholder() {
    }

}
