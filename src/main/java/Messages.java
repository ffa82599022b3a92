/**
 * Holds the game's Russian user-interface strings in static fields that screens read directly.
 * Apart from warningText and the array allocations, every field stays null until an instance is
 * constructed, because the constructor is what fills them. Constructing again reassigns the same
 * literals. titleLabels, hintMessages and resultMessages each hold eleven entries laid out to the
 * same positions.
 */
public final class Messages {
  public static String yesLabel;
  public static String exitPrompt;
  public static String continueLabel;
  public static String mainMenuLabel;
  public static String helpLabel;
  public static String backLabel;
  public static String menuLabel;

  public static String warningTitle;
  public static String exitQuestion;

  public static String continueText;
  public static String newGameLabel;
  public static String congratsTitle;

  public static String congratsText;
  public static String aboutLabel;
  public static String soundOnLabel;

  public static String soundOffLabel;

  /**
   * This is the only string set at class initialization, so it is readable before any instance
   * exists, and the constructor never overwrites it.
   */
  public static String warningText = "Будьте осторожны";
  /**
   * The arrays are allocated at class load with fixed lengths, and the constructor writes every
   * slot of each. Reading a slot before construction yields null rather than throwing.
   */
  public static String[] helpItems = new String[4];
  public static String[] locationNames = new String[4];

  public static String winText;

  public static String championshipLabel;
  public static String singleRaceLabel;

  public static String rewardLabel;
  public static String garageLabel;

  public static String failLabel;

  public static String victoryLabel;

  public static String closedLabel;
  /**
   * Entries 2, 6 and 9 share one title, as do 1 and 5, 3 and 7, and 4 and 8.
   */
  public static String[] titleLabels = new String[11];
  public static String[] hintMessages = new String[11];

  public static String[] resultMessages = new String[11];
  public static String[] nitroMessages = new String[2];
  public static String[] difficultyLabels = new String[4];

  public static String moreGamesLabel;

  /**
   * Does the work a static initializer would do. One Messages object must be built before any
   * label other than warningText is read.
   */
  public Messages() {
    Messages.titleLabels[0] = "Город";
    Messages.titleLabels[1] = "Советы:";
    Messages.titleLabels[2] = "Сумасшедшие гонки";
    Messages.titleLabels[3] = "Бомба";
    Messages.titleLabels[4] = "Испытание временем";
    Messages.titleLabels[5] = "Советы:";
    Messages.titleLabels[6] = "Сумасшедшие гонки";
    Messages.titleLabels[7] = "Бомба";
    Messages.titleLabels[8] = "Испытание временем";
    Messages.titleLabels[9] = "Сумасшедшие гонки";
    Messages.titleLabels[10] = "Уличные гонки";

    // locationNames[0] holds the same text as titleLabels[0].
    Messages.locationNames[0] = "Город";
    Messages.locationNames[1] = "Сидней";
    Messages.locationNames[2] = "Лондон";
    Messages.locationNames[3] = "Альпы";

    // Hints repeat where the titles repeat: 2, 6 and 9 carry the same text, as do 3 and 7, and 4
    // and 8.
    Messages.hintMessages[0] = "Покупайте новые автомобили";
    Messages.hintMessages[1] = "Покажите хорошее время на трассе";
    Messages.hintMessages[2] = "Нажмите 5 чтобы выпустить ракету";
    Messages.hintMessages[3] = "Будьте осторожны!";
    Messages.hintMessages[4] = "Не забывайте про припасы";
    Messages.hintMessages[5] = "Бонусное время!";
    Messages.hintMessages[6] = "Нажмите 5 чтобы выпустить ракету";
    Messages.hintMessages[7] = "Будьте осторожны!";
    Messages.hintMessages[8] = "Не забывайте про припасы";
    Messages.hintMessages[9] = "Нажмите 5 чтобы выпустить ракету";
    Messages.hintMessages[10] = "Необходимо пройти чемпионат";

    // winText holds the same text as resultMessages[10].
    Messages.winText = "Вы победили!";
    Messages.resultMessages[0] = "Время вышло, попробуй заново!";
    Messages.resultMessages[1] = "Вы проиграли!";
    Messages.resultMessages[2] = "Вы очень сильный соперник!";
    Messages.resultMessages[3] = "Осторожней с бомбами!";
    Messages.resultMessages[4] = "Вы проиграли";
    Messages.resultMessages[5] = "Повышение навыков вождения";
    Messages.resultMessages[6] = "Вы проиграли";
    Messages.resultMessages[7] = "В следующий раз будьте внимательней";
    Messages.resultMessages[8] = "В очередной раз вы выиграли";
    Messages.resultMessages[9] = "Попробуйте еще раз";
    Messages.resultMessages[10] = "Вы победили!";
    // Slot 0 is a prompt rather than a level, so the three levels sit at indices 1 to 3. The
    // literal at index 2 carries a trailing newline character.
    Messages.difficultyLabels[0] = "Выберите трассу";
    Messages.difficultyLabels[1] = "Легко";
    Messages.difficultyLabels[2] = "Средне\n";
    Messages.difficultyLabels[3] = "Трудно";
    // congratsTitle and congratsText get identical text, as do continueText and continueLabel
    // further down.
    Messages.congratsTitle = "Поздравляем!";
    Messages.congratsText = "Поздравляем!";
    // Index 1 names key 5, the same key the rocket hints mention.
    Messages.nitroMessages[0] = "Азот полон!";
    Messages.nitroMessages[1] = "Нажмите 5";
    Messages.helpItems[0] = "Показатель";
    Messages.helpItems[1] = "О нас";
    Messages.helpItems[2] = "Счет";
    Messages.helpItems[3] = "Инструкция";
    // The sound on and sound off labels are separate fields rather than one toggled string.
    Messages.soundOnLabel = "Звук: Вкл";
    Messages.soundOffLabel = "Звук: Выкл";
    Messages.rewardLabel = "Награда: ";
    Messages.failLabel = "Провал";
    Messages.victoryLabel = "Победа";
    Messages.yesLabel = "Да";
    Messages.aboutLabel = "О нас";
    Messages.championshipLabel = "Чемпионат";
    Messages.singleRaceLabel = "Одиночный";
    Messages.continueText = "Продолжить";
    Messages.newGameLabel = "Новая игра";
    Messages.exitPrompt = "Выйти из игры";
    Messages.continueLabel = "Продолжить";
    Messages.mainMenuLabel = "Главное меню";
    Messages.helpLabel = "Помощь";
    Messages.backLabel = "Назад";
    Messages.menuLabel = "Меню";
    Messages.warningTitle = "Предупреждение!";
    Messages.exitQuestion = "Выход?";
    Messages.closedLabel = "Закрыто";
    Messages.garageLabel = "Гараж";
    Messages.moreGamesLabel = "Еще игры";
  }
}
