/*
 * Holds static season tables used as parallel arrays. Race dates and circuit names are indexed by
 * race, while circuit details, driver details and team details are each stored as flat arrays of
 * five strings per item. A reader finds an item's row by multiplying its index by five. The static
 * initializer maps each team to the driver indexes that belong to it. It also allocates zeroed
 * two-element short rows per driver and per team.
 */
package unnamed;

public final class RaceData {

    /**
     * Indexed by race number and parallel to circuits; both have 18 entries, and ResultsStore uses
     * circuits.length as the race count.
     */
    public static final String[] raceDates = {"16 Mar", "23 Mar", "06 Apr",
            "27 Apr", "11 May", "25 May", "08 Jun", "22 Jun", "06 Jul",
            "20 Jul", "03 Aug", "24 Aug", "07 Sep", "14 Sep", "28 Sep",
            "12 Oct", "19 Oct", "02 Nov",
    };
    public static final String[] circuits
            = {"Melbourne",
                "Kuala Lumpur",
                "Bahrain",
                "Catalunya",
                "Istanbul",
                "Monte Carlo",
                "Montreal",
                "Magny-Cours",
                "Silverstone",
                "Hockenheim",
                "Budapest",
                "Valencia",
                "Spa-Francorchamps",
                "Monza",
                "Singapore",
                "Fuji Speedway",
                "Shanghai",
                "Sao Paulo",};
    /**
     * Five strings per race, in circuits order, so race r's row starts at r * 5; for r = 2 the
     * fields are elements 10 to 14. All fields are text, and the fourth field is empty in two
     * rows.
     */
    public static final String[] circuitDetails
            = {"02160430", "58", "5.303", "M. Schumacher 1'24.125(2004)", "307.574",
                "02230700", "56", "5.543", "J.P.Montoya 1'34.223(2004)", "310.408",
                "03061230", "57", "5.412", "M. Schumacher 1'30.252(2004)", "308.238",
                "03271300", "66", "4.655", "F Massa 1'22.680(2007)", "307.104",
                "04111300", "58", "5.338", "J.P.Montoya 1'24.770(2005)", "309.396",
                "04251300", "78", "3.340", "M. Schumacher 1'14.439(2004)", "260.520",
                "05081800", "70", "4.361", "R. Barrichello 1'13.622(2004)", "305.270",
                "05221300", "70", "4.411", "M. Schumacher 1'15.377(2004)", "308.586",
                "06061300", "60", "5.141", "M. Schumacher 1'18.739(2004)", "308.355",
                "06201300", "67", "4.574", "K Raikkonen 1:13.780(2004)", "306.458",
                "07031300", "70", "4.381", "M. Schumacher 1'19.071(2004)", "306.663",
                "07241300", "57", "5.440", "", "310.080",
                "08071300", "44", "7.004", "K. Raikkonen 1'45.108(2004)", "308.052",
                "08141300", "53", "5.793", "R. Barrichello 1'21.046(2004)", "306.720",
                "08281300", "61", "5.067", "", "309.087",
                "09120530", "67", "4.563", "L. Hamilton 1:28.193(2007)", "305.416",
                "09190800", "56", "5.451", "M. Schumacher 1'32.238(2004)", "305.066",
                "10020000", "71", "4.309", "J.P.Montoya 1'11.473(2004)", "305.909",};
    /**
     * Short names, 41 entries; the byte values stored in teamSlots are indexes into this array.
     */
    public static final String[] drivers
            = {"K.R\u00e4ikk\u00f6nen",
                "F.Massa",
                "N.Heidfeld",
                "R.Kubica",
                "F.Alonso",
                "N.Piquet",
                "N.Rosberg",
                "K.Nakajima",
                "D.Coulthard",
                "M.Webber",
                "J.Trulli",
                "T.Glock",
                "S.Bourdais",
                "S.Vettel",
                "J.Button",
                "R.Barrichello",
                "T.Sato",
                "A.Davidson",
                "A.Sutil",
                "G.Fisichella",
                "L.Hamilton",
                "H.Kovalainen",
                "L.Badoer",
                "M.Gene",
                "M.Asmer",
                "C.Klien",
                "L.di.Grassi",
                "R.Grosjean",
                "S.Yamamoto",
                "N.Hulkenberg",
                "N.Karthikeyan",
                "S.Buemi",
                "K.Kobayashi",
                "M.Conway",
                "A.Wurz",
                "J.Rossiter",
                "V.Liuzz",
                "R.Rodriguez",
                "G.vander.Garde",
                "P.de la Rosa",
                "G.Paffett",
};
    /**
     * Five strings per driver: a full name, a nationality, a date and two numbers kept as text, so
     * driver d's row starts at d * 5. There are rows for drivers 0 to 21, which are exactly the
     * first two slots of every team in teamSlots.
     */
    public static final String[] driverDetails
            = {"Kimi R\u00e4ikk\u00f6nen", "Finnish", "17/10/1979", "1", "48",
                "Felipe Massa", "Brazilian", "25/04/1981", "0", "17",
                "Nick Heidfeld", "German", "10/05/1977", "0", "7",
                "Robert Kubica", "Polish", "07/12/1984", "0", "1",
                "Fernando Alonso", "Spanish", "29/07/1981", "2", "49",
                "Nelsinho Piquet", "Brazilian", "25/07/1985", "0", "0",
                "Nico Rosberg", "German", "27/06/1985", "0", "0",
                "Kazuki Nakajima", "Japanese", "11/01/1985", "0", "0",
                "David Coulthard", "British", "27/03/1971", "0", "61",
                "Mark Webber", "Australian", "27/08/1976", "0", "2",
                "Jarno Trulli", "Italian", "13/07/1974", "0", "7",
                "Timo Glock", "German", "18/03/1982", "0", "0",
                "Sebastien Bourdais", "French", "28/10/1979", "0", "0",
                "Sebastian Vettel", "German", "03/07/1987", "0", "0",
                "Jenson Button", "British", "19/01/1980", "0", "15",
                "Rubens Barrichello", "Brazilian", "23/05/1972", "0", "61",
                "Takuma Sato", "Japanese", "28/01/1977", "0", "1",
                "Anthony Davidson", "British", "18/04/1979", "0", "0",
                "Adrian Sutil", "German", "11/01/1983", "0", "0",
                "Giancarlo Fisichella", "Italian", "14/01/1973", "0", "18",
                "Lewis Hamilton", "British", "07/01/1985", "0", "12",
                "Heikki Kovalainen", "Finnish", "19/10/1981", "0", "1"};
    /**
     * Eleven names; the order matches the rows of teamSlots, teamStats and teamDetails.
     */
    public static final String[] teams
            = {"Ferrari",
                "BMW Sauber",
                "Renault",
                "Williams",
                "Red Bull",
                "Toyota",
                "Toro Rosso",
                "Honda",
                "Super Aguri",
                "Force India",
                "McLaren"};
    /**
     * Five strings per team, in teams order, so team t's row starts at t * 5. The second field is
     * empty for teams 6 and 9, and the fifth field holds a number as text.
     */
    public static final String[] teamDetails
            = {"Maranello - Italy",
                "F2008",
                "Ferrari Type 056",
                "Bridgestone Potenza",
                "15",
                "Munich, Germany / Hinwil, Switzerland",
                "F1.08",
                "BMW",
                "Bridgestone Potenza",
                "0",
                "Enstone, UK",
                "R28",
                "Renault RS27",
                "Bridgestone Potenza",
                "2",
                "Grove, UK",
                "FW30",
                "Toyota",
                "Bridgestone Potenza",
                "9",
                "Milton Keynes, UK",
                "RB4",
                "Renault RS27",
                "Bridgestone Potenza",
                "0",
                "Koln, Germany",
                "TF108",
                "Toyota RVX-08",
                "Bridgestone Potenza",
                "0",
                "Faenza, Italy",
                "",
                "Ferrari",
                "Bridgestone Potenza",
                "0",
                "Brackley, UK",
                "RA108",
                "Honda RA808E",
                "Bridgestone Potenza",
                "0",
                "Leafield, UK",
                "SA08",
                "Honda",
                "Bridgestone Potenza",
                "0",
                "Silverstone, UK",
                "",
                "Ferrari",
                "Bridgestone Potenza",
                "0",
                "Woking, UK",
                "MP4-23",
                "Mercedes-Benz FO 108V",
                "Bridgestone Potenza",
                "8",};
    // Indexes into drivers for each team.
    public static final byte[][] teamSlots = new byte[teams.length][];
    /**
     * Not final, unlike the tables above; the static block gives it one zeroed row of two shorts
     * per driver, in drivers order.
     */
    public static short[][] driverStats;
    public static short[][] teamStats;

    static {
        // Row lengths give each team's driver count: 4, 4, 5, 4, 3, 3, 2, 4, 3, 5 and 4, totalling
        // 41, the length of drivers.
        teamSlots[0] = new byte[4];
        teamSlots[1] = new byte[4];
        teamSlots[2] = new byte[5];
        teamSlots[3] = new byte[4];
        teamSlots[4] = new byte[3];
        teamSlots[5] = new byte[3];
        teamSlots[6] = new byte[2];
        teamSlots[7] = new byte[4];
        teamSlots[8] = new byte[3];
        teamSlots[9] = new byte[5];
        teamSlots[10] = new byte[4];
        // Team t's first two slots are drivers 2t and 2t + 1. Further slots take indexes 22 to 40
        // in rising order across teams, so every driver index from 0 to 40 appears exactly once.
        teamSlots[0][0] = 0;
        teamSlots[0][1] = 1;
        teamSlots[0][2] = 22;
        teamSlots[0][3] = 23;
        teamSlots[1][0] = 2;
        teamSlots[1][1] = 3;
        teamSlots[1][2] = 24;
        teamSlots[1][3] = 25;
        teamSlots[2][0] = 4;
        teamSlots[2][1] = 5;
        teamSlots[2][2] = 26;
        teamSlots[2][3] = 27;
        teamSlots[2][4] = 28;
        teamSlots[3][0] = 6;
        teamSlots[3][1] = 7;
        teamSlots[3][2] = 29;
        teamSlots[3][3] = 30;
        teamSlots[4][0] = 8;
        teamSlots[4][1] = 9;
        teamSlots[4][2] = 31;
        teamSlots[5][0] = 10;
        teamSlots[5][1] = 11;
        teamSlots[5][2] = 32;
        teamSlots[6][0] = 12;
        teamSlots[6][1] = 13;
        teamSlots[7][0] = 14;
        teamSlots[7][1] = 15;
        teamSlots[7][2] = 33;
        teamSlots[7][3] = 34;
        teamSlots[8][0] = 16;
        teamSlots[8][1] = 17;
        teamSlots[8][2] = 35;
        teamSlots[9][0] = 18;
        teamSlots[9][1] = 19;
        teamSlots[9][2] = 36;
        teamSlots[9][3] = 37;
        teamSlots[9][4] = 38;
        teamSlots[10][0] = 20;
        teamSlots[10][1] = 21;
        teamSlots[10][2] = 39;
        teamSlots[10][3] = 40;
        // Sized from drivers.length and teams.length, giving 41 and 11 rows of two shorts, which
        // Java zeroes on allocation.
        driverStats = new short[drivers.length][2];
        teamStats = new short[teams.length][2];
    }
}
