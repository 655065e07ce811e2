package com.obretro.caminosantiago;

public final class R {
    private R() {}

    public static final class color {
        public static final int amarillo = 0x7f05001a;
        public static final int azul = 0x7f05001b;
        public static final int black = 0x7f050020;
        public static final int white = 0x7f050081;
        private color() {}
    }

    public static final class drawable {
        public static final int abandonar_equipo = 0x7f070001;
        public static final int alojamientos = 0x7f070056;
        public static final int ampliar = 0x7f070057;
        public static final int ampliar1 = 0x7f070058;
        public static final int apuntarte_equipo = 0x7f07005b;
        public static final int atras = 0x7f07005c;
        public static final int atras_principal = 0x7f07005d;
        public static final int cargando = 0x7f07005e;
        public static final int circulo = 0x7f070095;
        public static final int circuloazul = 0x7f070096;
        public static final int edittext_border = 0x7f0700aa;
        public static final int finalizado = 0x7f0700ab;
        public static final int historia = 0x7f0700ae;
        public static final int ic_launcher_background = 0x7f0700d3;
        public static final int ic_launcher_foreground = 0x7f0700d4;
        public static final int icon1 = 0x7f070166;
        public static final int icon1a = 0x7f070167;
        public static final int icon2 = 0x7f070168;
        public static final int icon2a = 0x7f070169;
        public static final int icon3 = 0x7f07016a;
        public static final int icon3a = 0x7f07016b;
        public static final int icon4 = 0x7f07016c;
        public static final int icon4a = 0x7f07016d;
        public static final int icon5 = 0x7f07016e;
        public static final int icon5a = 0x7f07016f;
        public static final int icono = 0x7f070170;
        public static final int iniciar = 0x7f070171;
        public static final int intro = 0x7f070172;
        public static final int llamar = 0x7f070173;
        public static final int logo = 0x7f070174;
        public static final int logo1 = 0x7f070175;
        public static final int no = 0x7f07018a;
        public static final int nuevo_equipo = 0x7f070197;
        public static final int ok1 = 0x7f070198;
        public static final int pausar = 0x7f070199;
        public static final int qr = 0x7f07019e;
        public static final int rutas = 0x7f0701c8;
        public static final int s1 = 0x7f0701c9;
        public static final int s2 = 0x7f0701ca;
        public static final int s3 = 0x7f0701cb;
        public static final int s4 = 0x7f0701cc;
        public static final int salir = 0x7f0701cd;
        public static final int sonido = 0x7f0701ce;
        public static final int transp = 0x7f0701d1;
        public static final int user = 0x7f0701d2;
        public static final int usuario = 0x7f0701d3;
        public static final int video = 0x7f0701d4;
        private drawable() {}
    }

    public static final class id {
        public static final int ayuda = 0x7f080038;
        public static final int b1 = 0x7f080039;
        public static final int b2 = 0x7f08003a;
        public static final int b3 = 0x7f08003b;
        public static final int b4 = 0x7f08003c;
        public static final int b5 = 0x7f08003d;
        public static final int b_ampliar = 0x7f08003e;
        public static final int b_comprobar = 0x7f08003f;
        public static final int b_entrar = 0x7f080040;
        public static final int b_enviar = 0x7f080041;
        public static final int b_foto = 0x7f080042;
        public static final int b_llamar = 0x7f080043;
        public static final int b_menu = 0x7f080044;
        public static final int b_p1 = 0x7f080045;
        public static final int b_p10 = 0x7f080046;
        public static final int b_p11 = 0x7f080047;
        public static final int b_p12 = 0x7f080048;
        public static final int b_p13 = 0x7f080049;
        public static final int b_p14 = 0x7f08004a;
        public static final int b_p15 = 0x7f08004b;
        public static final int b_p16 = 0x7f08004c;
        public static final int b_p17 = 0x7f08004d;
        public static final int b_p18 = 0x7f08004e;
        public static final int b_p19 = 0x7f08004f;
        public static final int b_p2 = 0x7f080050;
        public static final int b_p20 = 0x7f080051;
        public static final int b_p21 = 0x7f080052;
        public static final int b_p22 = 0x7f080053;
        public static final int b_p23 = 0x7f080054;
        public static final int b_p24 = 0x7f080055;
        public static final int b_p25 = 0x7f080056;
        public static final int b_p26 = 0x7f080057;
        public static final int b_p27 = 0x7f080058;
        public static final int b_p28 = 0x7f080059;
        public static final int b_p29 = 0x7f08005a;
        public static final int b_p3 = 0x7f08005b;
        public static final int b_p30 = 0x7f08005c;
        public static final int b_p31 = 0x7f08005d;
        public static final int b_p32 = 0x7f08005e;
        public static final int b_p33 = 0x7f08005f;
        public static final int b_p34 = 0x7f080060;
        public static final int b_p35 = 0x7f080061;
        public static final int b_p36 = 0x7f080062;
        public static final int b_p37 = 0x7f080063;
        public static final int b_p38 = 0x7f080064;
        public static final int b_p39 = 0x7f080065;
        public static final int b_p4 = 0x7f080066;
        public static final int b_p40 = 0x7f080067;
        public static final int b_p41 = 0x7f080068;
        public static final int b_p42 = 0x7f080069;
        public static final int b_p43 = 0x7f08006a;
        public static final int b_p44 = 0x7f08006b;
        public static final int b_p45 = 0x7f08006c;
        public static final int b_p46 = 0x7f08006d;
        public static final int b_p47 = 0x7f08006e;
        public static final int b_p48 = 0x7f08006f;
        public static final int b_p49 = 0x7f080070;
        public static final int b_p5 = 0x7f080071;
        public static final int b_p50 = 0x7f080072;
        public static final int b_p51 = 0x7f080073;
        public static final int b_p52 = 0x7f080074;
        public static final int b_p53 = 0x7f080075;
        public static final int b_p54 = 0x7f080076;
        public static final int b_p55 = 0x7f080077;
        public static final int b_p56 = 0x7f080078;
        public static final int b_p57 = 0x7f080079;
        public static final int b_p58 = 0x7f08007a;
        public static final int b_p59 = 0x7f08007b;
        public static final int b_p6 = 0x7f08007c;
        public static final int b_p60 = 0x7f08007d;
        public static final int b_p61 = 0x7f08007e;
        public static final int b_p62 = 0x7f08007f;
        public static final int b_p63 = 0x7f080080;
        public static final int b_p7 = 0x7f080081;
        public static final int b_p8 = 0x7f080082;
        public static final int b_p9 = 0x7f080083;
        public static final int b_rating = 0x7f080084;
        public static final int b_registro = 0x7f080085;
        public static final int b_salir = 0x7f080086;
        public static final int b_terminos = 0x7f080087;
        public static final int b_usuario = 0x7f080088;
        public static final int bonus = 0x7f080091;
        public static final int cartel = 0x7f0800a2;
        public static final int distancia = 0x7f0800d4;
        public static final int e1 = 0x7f0800dd;
        public static final int e2 = 0x7f0800de;
        public static final int e3 = 0x7f0800df;
        public static final int e4 = 0x7f0800e0;
        public static final int e5 = 0x7f0800e1;
        public static final int editText1 = 0x7f0800e5;
        public static final int en = 0x7f0800e8;
        public static final int equipo = 0x7f0800ec;
        public static final int es = 0x7f0800ed;
        public static final int escuchar = 0x7f0800ee;
        public static final int finalizado = 0x7f0800f5;
        public static final int foto = 0x7f0800f8;
        public static final int general = 0x7f0800f9;
        public static final int i1 = 0x7f08010c;
        public static final int imagen = 0x7f080116;
        public static final int img_fondo = 0x7f080117;
        public static final int intro = 0x7f080120;
        public static final int item_respuesta = 0x7f080123;
        public static final int ll1 = 0x7f080131;
        public static final int ll2 = 0x7f080132;
        public static final int ll3 = 0x7f080133;
        public static final int ll_fondo = 0x7f080134;
        public static final int ll_general = 0x7f080135;
        public static final int ll_jugadores = 0x7f080136;
        public static final int logo = 0x7f080138;
        public static final int map = 0x7f08013a;
        public static final int mensaje = 0x7f08013f;
        public static final int menu = 0x7f080140;
        public static final int n1 = 0x7f08015f;
        public static final int n2 = 0x7f080160;
        public static final int n3 = 0x7f080161;
        public static final int n4 = 0x7f080162;
        public static final int nombre = 0x7f080164;
        public static final int notas = 0x7f080167;
        public static final int op1 = 0x7f08016d;
        public static final int op2 = 0x7f08016e;
        public static final int op3 = 0x7f08016f;
        public static final int op4 = 0x7f080170;
        public static final int op5 = 0x7f080171;
        public static final int op6 = 0x7f080172;
        public static final int op7 = 0x7f080173;
        public static final int op8 = 0x7f080174;
        public static final int pass = 0x7f080179;
        public static final int pista = 0x7f08017d;
        public static final int powered = 0x7f080189;
        public static final int r1 = 0x7f08018e;
        public static final int r2 = 0x7f08018f;
        public static final int r3 = 0x7f080190;
        public static final int r4 = 0x7f080191;
        public static final int rl = 0x7f08019a;
        public static final int rl_botones = 0x7f08019b;
        public static final int rl_botones1 = 0x7f08019c;
        public static final int rl_botones11 = 0x7f08019d;
        public static final int rl_botones2 = 0x7f08019e;
        public static final int rl_botones21 = 0x7f08019f;
        public static final int rl_botones22 = 0x7f0801a0;
        public static final int rl_botones3 = 0x7f0801a1;
        public static final int rl_botones31 = 0x7f0801a2;
        public static final int rl_botones32 = 0x7f0801a3;
        public static final int scroll = 0x7f0801a8;
        public static final int scrollView1 = 0x7f0801ac;
        public static final int scroll_general = 0x7f0801ad;
        public static final int scroll_jugadores = 0x7f0801ae;
        public static final int t1 = 0x7f0801da;
        public static final int t2 = 0x7f0801db;
        public static final int t3 = 0x7f0801dc;
        public static final int t4 = 0x7f0801dd;
        public static final int t5 = 0x7f0801de;
        public static final int t_nombre = 0x7f0801df;
        public static final int t_op1 = 0x7f0801e0;
        public static final int t_op2 = 0x7f0801e1;
        public static final int t_op3 = 0x7f0801e2;
        public static final int t_op4 = 0x7f0801e3;
        public static final int t_op5 = 0x7f0801e4;
        public static final int t_op6 = 0x7f0801e5;
        public static final int t_op7 = 0x7f0801e6;
        public static final int t_op8 = 0x7f0801e7;
        public static final int t_pass = 0x7f0801e8;
        public static final int t_user = 0x7f0801e9;
        public static final int textView1 = 0x7f0801f7;
        public static final int texto = 0x7f0801f9;
        public static final int titulo = 0x7f080200;
        public static final int user = 0x7f08020c;
        public static final int version = 0x7f08020d;
        public static final int video = 0x7f08020e;
        public static final int video1 = 0x7f08020f;
        public static final int web = 0x7f080212;
        public static final int webView = 0x7f080213;
        public static final int webs = 0x7f080214;
        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
        public static final int alojamientos = 0x7f0b001d;
        public static final int alojamientos_detalles = 0x7f0b001e;
        public static final int ayuda = 0x7f0b0022;
        public static final int bonus = 0x7f0b0023;
        public static final int bonus_detalles = 0x7f0b0024;
        public static final int cartel = 0x7f0b0025;
        public static final int corner_radius_imagen = 0x7f0b002c;
        public static final int corner_radius_negro = 0x7f0b002d;
        public static final int corner_radius_principal = 0x7f0b002e;
        public static final int corner_radius_secundario = 0x7f0b002f;
        public static final int edittext_border = 0x7f0b0030;
        public static final int general = 0x7f0b0031;
        public static final int historia = 0x7f0b0032;
        public static final int imagen = 0x7f0b0033;
        public static final int intro = 0x7f0b0034;
        public static final int listado_juegos = 0x7f0b0035;
        public static final int listado_pistas = 0x7f0b0036;
        public static final int listado_subpistas = 0x7f0b0037;
        public static final int nombre_equipo = 0x7f0b003e;
        public static final int patrocinadores = 0x7f0b004e;
        public static final int pista0 = 0x7f0b004f;
        public static final int pista10 = 0x7f0b0050;
        public static final int pista11 = 0x7f0b0051;
        public static final int pista13 = 0x7f0b0052;
        public static final int pista16 = 0x7f0b0053;
        public static final int pista19 = 0x7f0b0054;
        public static final int pista3 = 0x7f0b0055;
        public static final int pista4 = 0x7f0b0056;
        public static final int pista6 = 0x7f0b0057;
        public static final int pista7 = 0x7f0b0058;
        public static final int pista8 = 0x7f0b0059;
        public static final int rating = 0x7f0b005e;
        public static final int rating_general = 0x7f0b005f;
        public static final int registro = 0x7f0b0060;
        public static final int tabla_alojamientos = 0x7f0b0065;
        public static final int tabla_ayudas = 0x7f0b0066;
        public static final int tabla_bonus = 0x7f0b0067;
        public static final int tabla_listados = 0x7f0b0068;
        public static final int tabla_pista_test = 0x7f0b0069;
        public static final int tabla_pistas = 0x7f0b006a;
        public static final int tabla_sublistado = 0x7f0b006b;
        public static final int terminos = 0x7f0b006c;
        public static final int trazado = 0x7f0b006d;
        public static final int usuario = 0x7f0b006e;
        public static final int videos = 0x7f0b006f;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0c0000;
        public static final int ic_launcher_foreground = 0x7f0c0001;
        public static final int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class raw {
        public static final int info = 0x7f0d0014;
        public static final int simon1 = 0x7f0d0015;
        private raw() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0e0027;
        private string() {}
    }

    public static final class style {
        public static final int Theme_CaminoSantiago = 0x7f0f011a;
        private style() {}
    }

    public static final class xml {
        public static final int provider_paths = 0x7f110000;
        private xml() {}
    }
}
