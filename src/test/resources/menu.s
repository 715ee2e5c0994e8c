#menu
toMenu start
