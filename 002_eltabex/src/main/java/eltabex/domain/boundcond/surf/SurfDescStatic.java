/*
 * Parameterless surface descriptions for the inert, adiabatic, open and mirror surface kinds. The
 * subclasses carry no fields, so equals counts any two instances of the same subclass as equal.
 * SurfaceManager builds its predefined surfaces from these.
 */
package eltabex.domain.boundcond.surf;

import eltabex.domain.APyroObject;

public abstract class SurfDescStatic extends APyroObject implements ISurfDesc {
    static final long serialVersionUID = 1L;
    
    public static class Inert extends SurfDescStatic {
        static final long serialVersionUID = 1;
        @Override
        public boolean equals(Object obj) {
            // The instanceof check also accepts subclasses of Inert as equal.
            return (obj instanceof Inert);
        }
        
    }
    
    public static class Adiabatic extends SurfDescStatic {
        static final long serialVersionUID = 1;
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Adiabatic;
        }
    }
    
    public static class Open extends SurfDescStatic {
        static final long serialVersionUID = 1;
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Open;
        }
    }
    
    public static class Mirror extends SurfDescStatic {
        static final long serialVersionUID = 1;
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Mirror;
        }
    }

}
