// Stand-in for the AWS token-vending-machine sample's com.amazon.aws.tvmclient.PropertyLoader: the
// names of the game's DynamoDB tables (tables of the local store, see AmazonDynamoDBClient).
package com.amazon.aws.tvmclient;

public class PropertyLoader {
    private static PropertyLoader instance;

    private PropertyLoader() {
    }

    public static synchronized PropertyLoader getInstance() {
        if (instance == null) {
            instance = new PropertyLoader();
        }
        return instance;
    }

    public String getMultiplayerInitialRaceTableName() {
        return "multiplayer_initial_race";
    }

    public String getMultiplayerRoomRaceTableName() {
        return "multiplayer_room_race";
    }

    public String getRankingTableName() {
        return "ranking";
    }

    public String getRankingReportTableName() {
        return "ranking_report";
    }

    public String getFestLapTableName() {
        return "fest_lap";
    }
}
