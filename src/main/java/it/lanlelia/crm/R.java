package it.lanlelia.crm;

public final class R {
    private R() {
    }

    public static final class color {
        public static int fondo = 2131099709;
        public static int icona_fondo = 2131099714;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_tag = 2131230843;
        public static int icona = 2131230844;
        public static int icona_segno = 2131230845;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int icona = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int nome_app = 2131624067;

        private string() {
        }
    }

    public static final class style {
        public static int Tema = 2131689665;

        private style() {
        }
    }

    public static final class xml {
        public static int estrazione_dati = 2131820544;
        public static int percorsi_documenti = 2131820545;

        private xml() {
        }
    }
}
