//The ten setup bytes of a battle scene, as the scene table holds them
final class BattleSetup
{
    byte battleId;
    byte mode;
    byte skillLevel;
    byte passLevel;
    byte primarySprite;
    byte secondarySprite;
    byte thirdSprite;
    byte fourthSprite;
    byte backdropId;
    byte stage;
}
